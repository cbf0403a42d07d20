/*
 * Keeps one shared manager that remembers which file, or which batch of file URIs, is queued to
 * send, saves that choice in a private SharedPreferences file, and turns it into share rows in a
 * content provider on a background thread. getInstance builds and initializes the instance once,
 * and init reloads any saved choice. The saveSendingFileInfo overloads update the fields and
 * persist them. startTransfer copies the current fields into an InsertShareInfoThread, which
 * inserts one row per URI. A counter guarded by the manager's monitor limits how many insert
 * threads may be active, and static host and device-name values are shared by every caller.
 */
package com.android.wifidirect.test;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class WifiTransferMgr {
	
	   private static final String TAG = "FyFtp WifiTransferMgr";

	   /**
	    * Gates the extra verbose log lines; since it is true, they always run.
	    */
	   private static final boolean V = true;

	   public static final String EXTRAS_GROUP_OWNER_ADDRESS = "go_host";

	    private boolean mInitialized;
	       
	    /** Local indefinitely used variables about the sending file */   
	    private String mMimeTypeOfSendigFile;

	    private String mUriOfSendingFile;
	  
	    private String mMimeTypeOfSendigFiles;

	    /**
	     * Restored from a single string in which each URI is followed by ARRAYLIST_ITEM_SEPERATOR.
	     */
	    private ArrayList<Uri> mUrisOfSendingFiles;
	    
	    /**
	     * Holds 1 after a single-file save, or the list size after a batch save, and is read
	     * through getBatchSize.
	     */
	    private int mfileNumInBatch;

	    public boolean mMultipleFlag;

	    /**
	     * Reset to 0 by each batch save and raised by each batch-mode call to getSendingPath.
	     */
	    private int mSendNum;
	    
	    private int mInsertShareThreadNum = 0;
	    private static final int ALLOWED_INSERT_SHARE_THREAD_NUMBER = 3;
	    
	    /** Local indefinitely used variables about the application */
	    private static final String OPP_PREFERENCE_FILE = "WIFIMGR";
	    private static final String SENDING_FLAG = "SENDINGFLAG";
	    private static final String MIME_TYPE = "MIMETYPE";
	    private static final String FILE_URI = "FILE_URI";
	    private static final String MIME_TYPE_MULTIPLE = "MIMETYPE_MULTIPLE";
	    private static final String FILE_URIS = "FILE_URIS";
	    private static final String MULTIPLE_FLAG = "MULTIPLE_FLAG";
	    public boolean mSendingFlag;	    
	    
	    private static final String ARRAYLIST_ITEM_SEPERATOR = ";";

	    
	    private WifiP2pManager mWifiP2pManager;
	    private WifiP2pManager.Channel mChannel;
	    private Context mContext;

	    private static WifiTransferMgr INSTANCE;
	    private static Object INSTANCE_LOCK = new Object();
	    
	    private static String  sHostIp = "192.168.49.1";
    	
	    private static String  mSendDeviceName = "senddevicename";
	    private static String  mReceiveDeviceName = "receivedevicename";
		/**
		 * Creation and init run under INSTANCE_LOCK, so concurrent first calls share one instance.
		 * init returns true on every path, so the instance is always returned, and a later call's
		 * context is ignored once init has run.
		 */
		public static WifiTransferMgr getInstance(Context ctx){
			synchronized (INSTANCE_LOCK) {
	            if (INSTANCE == null) {
	                INSTANCE = new WifiTransferMgr();
	            }
	            if(INSTANCE.init(ctx))
	                return INSTANCE;
	            else return null;
	        }
		}


	    private boolean init(Context context) {
	        if (!mInitialized) {
	            // Set before the work below, so the context, the P2P lookup and the restore happen
	            // only on the first call.
	            mInitialized = true;

	            mContext = context;
	    	    mWifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
	            // A null manager is only logged, and initialization still completes.
	            if (mWifiP2pManager == null) {
	    			Log.e(TAG, "wifi p2p service is not started! ");
	    	    }
	            restoreApplicationData();	            
	        }       
	        return true;
	    }
	    
	    private void restoreApplicationData() {
	        final SharedPreferences settings = mContext.getSharedPreferences(
	                OPP_PREFERENCE_FILE, Context.MODE_PRIVATE);
	        mSendingFlag = settings.getBoolean(SENDING_FLAG, false);
	        mMimeTypeOfSendigFile = settings.getString(MIME_TYPE, null);
	        mUriOfSendingFile = settings.getString(FILE_URI, null);
	        mMimeTypeOfSendigFiles = settings.getString(MIME_TYPE_MULTIPLE, null);
	        mMultipleFlag = settings.getBoolean(MULTIPLE_FLAG, false);
	        if (V) {
	        	 Log.v(TAG,"restoreApplicationData! " + mSendingFlag + mMultipleFlag
	        			 + mMimeTypeOfSendigFile + mUriOfSendingFile);
	        }	       
	        String strUris = settings.getString(FILE_URIS, null);
	        mUrisOfSendingFiles = new ArrayList<Uri>();
	        if (strUris != null ) {
	        	// String.split drops trailing empty strings, so the stored value "a;b;" yields the
	        	// two URIs a and b.
	        	String[] splitUri = strUris.split(ARRAYLIST_ITEM_SEPERATOR);
	        for (int i = 0; i< splitUri.length; i++) {
	        	mUrisOfSendingFiles
	            .add(Uri.parse(splitUri[i]));
                if (V) {
                	Log.v(TAG, "Uri in batch:  " + Uri.parse(splitUri[i]));
                }
	        	}
	        }
	        // Saved state is cleared right after it is read and written back as restored, so it
	        // stays saved until the next save replaces it.
	        SharedPreferences p = mContext.getSharedPreferences(
	                OPP_PREFERENCE_FILE, Context.MODE_PRIVATE);
	        p.edit().clear().commit();
	        storeApplicationData();	    }    
	    
	    private void storeApplicationData() {
	        final SharedPreferences settings = mContext.getSharedPreferences(
	                OPP_PREFERENCE_FILE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        // Each put or remove is committed on its own, so the file is written several times per
	        // store.
	        editor.putBoolean(SENDING_FLAG, mSendingFlag).commit();
	        editor.putBoolean(MULTIPLE_FLAG, mMultipleFlag).commit();	        
	        // Only the keys of the current mode are written, and the other mode's keys are
	        // removed, so the file never holds both a single URI and a batch.
	        if(mMultipleFlag){
	        editor.putString(MIME_TYPE_MULTIPLE, mMimeTypeOfSendigFiles).commit();
	        StringBuilder sb = new StringBuilder();
	        int count = mUrisOfSendingFiles.size();
	        // Every URI gets a trailing separator, so two URIs a and b are stored as "a;b;".
	        for( int i = 0; i < count; ++i ) {
	           Uri uriContent = mUrisOfSendingFiles.get(i );
	        	sb.append( uriContent );
	           sb.append(ARRAYLIST_ITEM_SEPERATOR );
	                   }
	        String strUris = sb.toString( );
	        editor.putString(FILE_URIS, strUris).commit();
	        editor.remove(MIME_TYPE).commit();	        
	        editor.remove(FILE_URI).commit();  
	        }
	        else{
	        editor.putString(MIME_TYPE, mMimeTypeOfSendigFile).commit();
	        editor.putString(FILE_URI, mUriOfSendingFile).commit();
	        editor.remove(MIME_TYPE_MULTIPLE).commit();	        
	        editor.remove(FILE_URIS).commit();  
	        }
	        if (V) {
	        	Log.v(TAG,"Application data stored to SharedPreference! ");
	        }

	    }
	    
	    public void saveSendingFileInfo(String mimeType,
	            String uri) {
	    	  synchronized ( this) {
	    	      // Switches to single mode, so the next store removes the saved batch keys.
	    	      mMultipleFlag = false;
	         mMimeTypeOfSendigFile = mimeType;
	         mUriOfSendingFile = uri;
	         mfileNumInBatch = 1;
	         storeApplicationData();
	    	  }
	    }

	    public void saveSendingFileInfo(String mimeType,
	            ArrayList<Uri> uris) {
	    	  synchronized ( this) {
	        mMultipleFlag = true;
	        mMimeTypeOfSendigFiles = mimeType;
	        // Keeps the caller's list object itself, so later changes to that list show up in
	        // later stores and transfers.
	        mUrisOfSendingFiles = uris;
	        mfileNumInBatch = uris.size();
	        Log.e(TAG, "mfileNumInBatch is: " + mfileNumInBatch);
	        storeApplicationData();
	        // Only a batch save restarts the count that getSendingPath raises.
	        mSendNum = 0;
	        }
	    }
	    
	    public int getBatchSize( ) {
	    	synchronized ( this) {
	            return mfileNumInBatch;
	    	}
	    }
	    
	    
	    
	    public void startTransfer( ) {
   	       final InsertShareInfoThread insertShareThread;
	       if (V) {
	       Log.v(TAG, "Active InsertShareThread number is : " + mInsertShareThreadNum);
	       }
	        final SharedPreferences settings = mContext.getSharedPreferences(
	                OPP_PREFERENCE_FILE, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        synchronized ( this) {
	        // The counter is raised in the thread constructor, after this check, so with the allowed
	        // number of threads running no other is created.
	        if (mInsertShareThreadNum >= ALLOWED_INSERT_SHARE_THREAD_NUMBER) {
	        	Log.e(TAG, "Too many shares user triggered concurrently!");
	        	return;
	        }
            Log.v(TAG, "mMultipleFlag: " + mMultipleFlag + " mMimeTypeOfSendigFile:" + mMimeTypeOfSendigFile + " mUriOfSendingFile:" + mUriOfSendingFile
            		+ " mUrisOfSendingFiles:" + mUrisOfSendingFiles);
    		// The destination passed is the constant "Wifi", so the thread's null-destination
    		// branch is not reached from here.
    		insertShareThread = new InsertShareInfoThread("Wifi",mMultipleFlag, mMimeTypeOfSendigFile,
                    mUriOfSendingFile, mMimeTypeOfSendigFiles, mUrisOfSendingFiles);
    		 if(mMultipleFlag)  {
    			 Log.v(TAG, " mfileNumInBatch number is : " + mfileNumInBatch);
									       	 // Refreshes the batch size from the list, which may
									       	 // have changed since it was saved.
									       	 mfileNumInBatch = mUrisOfSendingFiles.size( );	
    		       }
	        }
	        // Started outside the lock, so the inserts do not hold up other callers of this
	        // manager.
	        insertShareThread.start();

	        return;	    
	    }
	        
	    
	    
	     /**
	      * Holds its own references to the values to send, so a save made after startTransfer
	      * changes the single-file strings only for later threads.
	      */
	     private class InsertShareInfoThread extends Thread {
	        private final String ssid;
	        private final boolean mIsMultiple;
	        private final String mTypeOfSingleFile;

	        private final String mUri;

	        private final String mTypeOfMultipleFiles;

	        private final ArrayList<Uri> mUris;
	                	            
	        public InsertShareInfoThread(String devssid,boolean isMultiple,
	                String typeOfSingleFile, String uri, String typeOfMultipleFiles, ArrayList<Uri> uris) {
	        	super("Insert ShareInfo Thread");
	            this.ssid = devssid;
	            mIsMultiple = isMultiple;
	            mTypeOfSingleFile = typeOfSingleFile;

	            mUri = uri;
	            mTypeOfMultipleFiles = typeOfMultipleFiles;
	            mUris = uris;
                   synchronized (WifiTransferMgr.this) { 
	            	mInsertShareThreadNum++;
                   }
	            if (V) {
	            	Log.v(TAG,"Thread id is: " + this.getId());
	            }
	        }

	        @Override
	        public void run() {
	            android.os.Process.setThreadPriority(
	                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
	            
	            // On this early return the thread counter is not lowered.
	            if (ssid == null) {
	                if (V)
	                    Log.e(TAG, "Target bt device is null!");
	                return; // bail since ssid is null
	            } else
	            {
	                if (mIsMultiple) {
	                    insertMultipleShare();
	                } else {
	                    insertSingleShare();
	                }
	                // Lowered only after all inserts finish, so a thread counts against the limit
	                // for its whole run.
	                synchronized (WifiTransferMgr.this) { 
	                	mInsertShareThreadNum--;
	                }
	            }
	        }
	        
			private void insertMultipleShare() {	      
				 
	            String fileType = null;
	        	int count = mUris.size();
	            
	        	// Read once before the loop, so every row of one batch carries the same timestamp.
	        	Long ts = System.currentTimeMillis();
            for (int i= 0; i< count; i++) {
		       ContentResolver contentResolver = mContext.getContentResolver();
		        Uri fileUri = mUris.get(i);
		        fileType = contentResolver.getType(fileUri);
		        if (V) {
		        	Log.v(TAG, "Got mimetype: " + fileType + "  Got uri: " + fileUri);
		        }
		        // When the resolver reports no type or an empty one, the batch MIME type saved
		        // with the list is used instead.
		        if (TextUtils.isEmpty(fileType)) {
		            fileType = mTypeOfMultipleFiles;
		        }
		        
	              ContentValues values = new ContentValues();
	                values.put("uri", fileUri.toString());
	                values.put("mimetype", fileType);
	                values.put("destination", ssid);
	                values.put("timestamp", ts);
					Log.d(TAG, "receiveDeviceName = " + WifiTransferMgr.getReceiveDeviceName());            
					// The receive name is read when each row is inserted, so a SetDeviceName call
					// made while the thread runs can change the rows that follow.
					values.put("rdevicename", WifiTransferMgr.getReceiveDeviceName());
				Uri contentUri =
	                    mContext.getContentResolver()
	                            .insert(WifiShare.CONTENT_URI, values);
			            if (V) {
			            	Log.v(TAG, "Insert contentUri: " + contentUri
			            			+ "  to device: " + ssid);
			            	}
	        }

	        }

	        /**
	         * Inserts one row without a timestamp and without a resolver type lookup, using the
	         * type given at save time.
	         */
	        private void insertSingleShare( ) {
	        	Uri contentUri = null;
	        	ContentValues values = new ContentValues();
                values.put("uri", mUri);
                values.put("mimetype", mTypeOfSingleFile);
                values.put("destination", ssid);
				Log.d(TAG, "receiveDeviceName = " + WifiTransferMgr.getReceiveDeviceName());            
                values.put("rdevicename", WifiTransferMgr.getReceiveDeviceName());

                contentUri =
	                    mContext.getContentResolver()
	                            .insert(WifiShare.CONTENT_URI, values);
	            if (V) {
	            	Log.e(TAG, "Insert contentUri: " + contentUri
	            			+ "  to device: " + ssid);
	            	}
	       
	        }
	    }
	     
	     /**
	      * Static, so every caller shares one value, which starts at the literal above until
	      * SetHostIp replaces it.
	      */
	     public static String getHostIp( ){
	     Log.e(TAG, "Get hostIp is : " + sHostIp);
			return sHostIp;
	     }

	    public static void SetHostIp(String hostIp) {
			sHostIp = hostIp;
		     Log.e(TAG, "Set hostIp is : " + sHostIp);
		}

	    /**
	     * Both names are replaced together, and only the receive name is written into inserted
	     * share rows.
	     */
	    public static void SetDeviceName(String senddeviceName,String receivedeviceName) {
			mSendDeviceName = senddeviceName;
			mReceiveDeviceName = receivedeviceName;
		}
	    
	    public static String getSendDeviceName() {
	    	return mSendDeviceName;
	    }
	    
	    public static String getReceiveDeviceName() {
	    	return mReceiveDeviceName;
	    }
	    
	    /**
	     * Reads from SharedPreferences rather than from the fields. In single mode it returns the
	     * saved URI string. In batch mode it returns the whole joined string, such as "a;b;", and
	     * counts the call in mSendNum.
	     */
	    public String getSendingPath( ) {
	        final SharedPreferences settings = mContext.getSharedPreferences(
	                OPP_PREFERENCE_FILE, Context.MODE_PRIVATE);
	        String SendingPath; 
		    if (!mMultipleFlag)
		    {
		        SendingPath = settings.getString(FILE_URI, null);
			    Log.e(TAG, "mUriOfSendingFile path is : " + mUriOfSendingFile);
		    }
		    else
		    {
			    Log.e(TAG, "mSendNum  is : " + mSendNum);
		        SendingPath = settings.getString(FILE_URIS, null);
		        mSendNum++;
		    }
	        
	        return SendingPath; 
	    }
	    
	    /**
	     * Counts batch-mode getSendingPath calls since the last batch save, and is not reset by a
	     * single-file save.
	     */
	    public int getSendNum( ) {
	    	return mSendNum;
	    }
	    		
}
