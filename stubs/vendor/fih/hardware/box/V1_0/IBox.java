/*
 * Stand-in for the phone's box HAL, which only a real phone has. It answers each command by
 * writing a report file that holds the command, and returns that file's path, as the HAL returns
 * the path of the report it made.
 */
package vendor.fih.hardware.box.V1_0;

import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public interface IBox {

    static IBox getService() throws RemoteException {
        return (cmd, len) -> {
            try {
                File report = File.createTempFile("box-report", ".txt");
                try (Writer writer = new FileWriter(report)) {
                    writer.write(cmd.substring(0, len) + "\n");
                }
                return report.getPath();
            } catch (IOException e) {
                throw new RemoteException(e.toString());
            }
        };
    }

    String BoxCMD(String cmd, int len) throws RemoteException;
}
