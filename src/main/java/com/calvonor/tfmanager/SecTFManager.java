package com.calvonor.tfmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SecTFManager {
        
    private int errCode;
    private String mountedPath = null;

    // Mounts via the "mld" tool; returns the mounted path or null on failure
    public String mount_sectf(String imgPath, String mountPath) {
        List<String> commandline = new ArrayList<String>();

        commandline.add("mld");
        commandline.add("-m");
        commandline.add("-io");
        // 1048576 equals 1024*1024.
        commandline.add(Integer.toString(1048576));
            
        // Optional arguments are added only when non-null and non-empty.
        if (imgPath!=null && !imgPath.isEmpty()) {
            commandline.add("-dp");
            commandline.add(imgPath);
        }
        if (mountPath!=null && !mountPath.isEmpty()) {
            commandline.add("-mp");
            commandline.add(mountPath);
        }

        String output = rootexec(commandline.toArray(new String[commandline.size()]));
        if ( output.contains("MOUNTED_PATH:") )
        {
            int idx = output.indexOf("MOUNTED_PATH:");
            // The value runs up to the next newline, e.g. "MOUNTED_PATH:/mnt/a\n" gives "/mnt/a".
            mountedPath = output.substring(idx + 13/*strlen("MOUNTED_PATH:")*/);
            if( mountedPath.contains("\n"))
            {
                mountedPath = mountedPath.substring(0, mountedPath.indexOf("\n"));
            }
            return mountedPath;
        }
        if ( output.contains("MOUNT_ERR:"))
        {
            int idx = output.indexOf("MOUNT_ERR:");
            String strErrCode = output.substring(idx + 10/*strlen("MOUNT_ERR:")*/);
            // The value runs up to the '\n' that rootexec ends each line with, e.g. "MOUNT_ERR:5\n"
            // gives 5. A value that is not a number counts as no marker.
            strErrCode = strErrCode.substring(0,strErrCode.indexOf('\n'));
            try {
                errCode = new Integer( strErrCode );
            } catch (NumberFormatException e) {
                errCode = -1;
            }
        }
        else
        {
            errCode = -1;
        }
        return null;
    }
        
    /**
     * Always returns 0; the tool's output is ignored and mountedPath is kept.
     */
    public int umount_sectf() {
        List<String> commandline = new ArrayList<String>();
            
        commandline.add("mld");
        commandline.add("-um");
        if( mountedPath != null  ){
            commandline.add("-mp");
            commandline.add(mountedPath);
        }
        rootexec (commandline.toArray(new String[commandline.size()]));
        return 0;
    }


    public int getErrorCode() {
        return errCode;
    }
        
    // Runs a command and returns its non-empty output lines
    private static String rootexec(String command) {
        // Arguments are split on whitespace, so no single argument can contain a space.
        return rootexec(command.trim().split("\\s+"));
    }

    // Runs a command given as separate arguments and returns its non-empty output lines; its
    // error stream is merged in, so that neither pipe can fill while the other is read
    private static String rootexec(String[] command) {
        StringBuilder resultString = new StringBuilder(1024);
        try {
            Process superuser = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream result = superuser.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(result));
            while(true) {
                String ln = reader.readLine();
                if(ln==null) {
                    break;
                }
                if(ln.length()>0) {
                    resultString.append(ln);
                    resultString.append('\n');
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultString.toString();
    }
}
