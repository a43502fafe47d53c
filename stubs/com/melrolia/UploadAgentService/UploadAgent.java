/*
 * Stand-in for the maker's upload agent, which only a real phone has. IUploadAgent loads it by
 * name and hands it to UploadAgentHelper.startAgentUpload; nothing calls a member of it.
 */
package com.melrolia.UploadAgentService;

public class UploadAgent {
}
