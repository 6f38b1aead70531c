/*
 * Offers one shared entry point that forwards host, credential and service-lookup calls to the
 * ReaderManagerService singleton and uploads a day's log file through it; configuration calls
 * return this so they chain.
 */
package com.renletro.reader;

import java.io.File;

public class ReaderManager
{
    public static final int REP_SUCCESS_SERVICE 	= 0;
    public static final int REP_CONNECT_FAILURE 	= -1;
    public static final int REP_VALIDATION_FAILURE 	= -2;
    public static final int REP_NO_AVAILABLE_SERVICE = -3;

    /**
     * Upload codes reuse the service codes' negative numbers with other meanings, so a result is
     * read against the method that returned it.
     */
    public static final int REP_UPLOAD_NO_SERVICE	= -1;
    public static final int REP_UPLOAD_CONN_FAILURE = -2;
    public static final int REP_UPLOAD_ERROR    	= -3;
    public static final int REP_UPLOAD_NOT_ALLOWED 	= -4;
    public static final int REP_UPLOAD_RECEIVE_FAILURE = -5;

    public static final int REP_UPLOAD_SUCESS  	= 0;

    public static final int REP_UPLOAD_FILE_NOT_EXISTS = -6;

    private static ReaderManager instance = null;

    private ReaderManager()
    {

    }

    public static ReaderManager getManager()
    {
        if (instance == null)
        {
            instance = new ReaderManager();
        }
        return instance;
    }

    public ReaderManager intManagerHost(String host, int port)
    {
        ReaderManagerService.getManager().intManagerHost(host, port);
        return this;
    }

    public ReaderManager intManagerAccess(String name, String password)
    {
        ReaderManagerService.getManager().intManagerAccess(name, password);
        return this;
    }

    public int getService()
    {
        return ReaderManagerService.getManager().getService();
    }

    /**
     * The date is used verbatim in the file name, so "X" looks for btreader_log-X.txt in the
     * sunrise/btreader/logs folder under the log storage directory; a missing file returns
     * REP_UPLOAD_FILE_NOT_EXISTS without contacting the service.
     */
    public int upload(String date)
    {
        File fileDir = new File(ReaderLog.getStorageDir() +
                File.separator + "sunrise" +
                File.separator +  "btreader" + File.separator + "logs");
        String filename = "btreader_log-" + date + ".txt";
        File file = new File(fileDir, filename);
        if(!file.exists()) {
            return REP_UPLOAD_FILE_NOT_EXISTS;
        }
        return ReaderManagerService.getManager().upload(file);
    }
}
