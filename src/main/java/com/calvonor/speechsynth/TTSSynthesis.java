/*
 * Drives a native speech-synthesis library for a book reader and plays its audio through an
 * AudioPlayer. The constructor can load the native library and dictionary, then starts the player
 * thread and a polling TTSThread. SynthTTSPlay hands text to the native TextToSpeech, and native
 * code calls back into NativeCallBack and NativePlay, which route commands and audio to the
 * player, the activity and the handlers. TTSThread watches the player's pending-callback counter
 * and posts MY_CALLBACK to ttsHandle, whose handler runs TTSCallback, calls WaveToCallBack and
 * decrements that counter. The mpsAudio_bTTSCall flag keeps one request outstanding at a time, and
 * gbPlay, gbPause, gbAnimation and stopThreadFlag are read and written across these threads.
 */
package com.calvonor.speechsynth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.calvonor.juchebook.BookActivity;

public class TTSSynthesis
{
	/**
	 * When handled, asks the activity to play from its m_voiceNextPos, so a finished row chains
	 * into the next one; MainClose is the sender in this class.
	 */
	Handler mNextRowHandler;
    Handler mNextPageHandler;
	private BookActivity mAct;
    SeekBar seekPitch;
    SeekBar seekSpeed;

	/**
	 * Set by TTSPause and cleared by TTSResume or MY_PAUSESTOP; while true, TTSThread posts no
	 * callbacks.
	 */
	public boolean gbPause = false;
    /**
     * True from just before TextToSpeech until speechStoping; NativePlay drops audio while it is
     * false.
     */
    public boolean gbPlay = false;
    /**
     * True only while speechReading runs, between startNoteAnimation and stopNoteAnimation;
     * TTSThread's inner loop is skipped during that window.
     */
    private boolean gbAnimation = false;
	public boolean gbDBLoaded = false;
	private String playText = new String();
	/**
	 * Set by TTSFree; TTSThread leaves its outer loop at its next check, after at most about one
	 * 100 ms sleep.
	 */
	private boolean stopThreadFlag = false;
	
	public static String strTemp1 = "/TTS/Temp1";
	public static String strTemp2 = "/TTS/Temp2";
	public static String strDBDir = "/TTS_DB";
	
	public native int     LoadDB   ( String szPath                                );
    public native int     FreeDB   (                                              );
    public native int     SetSynthValue( boolean bPitch, int nValue, int nOption  );
    public native int     GetPitchValue(                                                    );
    public native int     GetSpeedValue(                                                    );
    public native int     TextToSpeech(  String  szText                                     );
    public native int      WaveToCallBack(                                                  );
    public native int      WaveToOutPause( boolean  bPause                                      );
    public native int      WaveToOutStop (                                                  );
    public native int     TextToWav( String szText, String szWavPath                        );
	   
    private TTSThread                ttsThread;
    private AudioPlayer        playerInstance;
    private Thread                playingThread;
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs TTSSynthesis, and TTSCallback runs on that thread.
     */
    private Handler                        ttsHandle = new Handler() 
    {
        
        @Override
        public void handleMessage( Message msg )
        {
            switch(msg.what)
            {
                case MY_PAUSESTOP:
                    Log.w( "handleMessage", "MY_PAUSESTOP" );
                    gbPause  = false;
                    break;
                case MY_CALLBACK:
                    Log.w( "handleMessage", "MY_CALLBACK" );
                    TTSCallback();
                    // Clearing this after TTSCallback returns lets TTSThread, which spins in 10 ms
                    // sleeps meanwhile, post the next request.
                    playerInstance.mpsAudio_bTTSCall  = false;
                    break;
                case MY_MESSAGE:
                    Log.w( "handleMessage", "MY_MESSAGE" );
                    alertMessageDisplay( "Run Error", ""+msg.obj );
                    break;
                case MY_PROGRESS:
                    Log.w( "handleMessage", "MY_PROGRESS" );
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private static final int MY_PROGRESS                    = 0x0001;
    private static final int MY_PAUSESTOP                    = 0x0002;
    private static final int MY_CALLBACK                    = 0x0003;
    private static final int MY_MESSAGE                     = 0x0004;
    private final int CM_SEND               = 0x0000;
    private final int CM_POST               = 0x0001;
    private final int CM_DLLINSTANCE         = 0x0002;
    private final int CM_STOPTTS             = 0x0003;
    private final int CM_PAUSETTS            = 0x0004;
    private final int CM_PLAYTTS             = 0x0005;
    private final int CM_OUTOPEN             = 0x0006;
    private final int CM_OUTCLOSE             = 0x0007;
    private final int CM_DLLDESTROY          = 0x0008;
    private final int CM_REALVIEW             = 0x0009;

    private final int PITCH_MINVALUE         = 75;
    private final int PITCH_MAXVALUE         = 300;
    private final int PITCH_DEFAULT         = 150;
    
    private final int SPEED_MINVALUE         = 50;
    private final int SPEED_MAXVALUE         = 200;
    private final int SPEED_DEFAULT         = 100;

    // Polls the player and posts a callback request to the UI thread while audio is pending
    class TTSThread extends Thread
    {
        @Override
        public void run ()
        {
            Message msg;
            while (!stopThreadFlag)
            {
                // Posts one MY_CALLBACK per handled callback until the counter reaches zero or
                // playback is paused.
                while (!gbAnimation)
                {
                    // The previous request is still queued or being handled on the handler's
                    // thread.
                    if ( playerInstance.mpsAudio_bTTSCall )
                    {
                        try {
                            Thread.sleep(10);
                        }
                        catch (Exception iException) {
                        }
                        continue;
                    }
                    
                    // With a counter of 3, three rounds of post, handle and decrement run, then
                    // the zero count breaks out to the 100 ms sleep.
                    if ( playerInstance.mpsAudio_nTTSCallback == 0  ||  gbPause ) break;
                    Log.w("TTSThread", "TimerStart "+ playerInstance.mpsAudio_nTTSCallback);
                    // Set before sending so the next iteration waits instead of posting a
                    // duplicate request.
                    playerInstance.mpsAudio_bTTSCall  = true;
                    msg = ttsHandle.obtainMessage( MY_CALLBACK );
                    ttsHandle.sendMessage(msg);
                }
                try {
                    Thread.sleep(100);
                }
                catch (Exception iException) {
                }
            }
        }
    };
    
    public TTSSynthesis( BookActivity activity, boolean bDatabaseLoading )
	{
    	mNextRowHandler = new Handler()
        {
            @Override
            public void handleMessage( Message msg )
            {
            	mAct.playVoice(mAct.m_voiceNextPos);
                super.handleMessage(msg);
            }
        };
        
        mNextPageHandler = new Handler()
        {
            @Override
            public void handleMessage( Message msg )
            {
            	// arg1 and arg2 carry the two parameters of a CM_REALVIEW callback.
            	mAct.checkOverPage(msg.arg1, msg.arg2);
                super.handleMessage(msg);
            }
        };
        
    	mAct = activity;
    	 // DictLoad also loads the native library before calling LoadDB.
    	 if( bDatabaseLoading == true ) DictLoad();
         
         try {
             playerInstance    = new AudioPlayer( ttsHandle, strTemp1, strTemp2 );
         } catch( Exception e ) {
        }
         // The player runs on its own thread; TTSThread starts afterwards so its first poll sees
         // the player already assigned.
         playingThread        = new Thread(playerInstance);
         playingThread.start();
         
         ttsThread        = new TTSThread();
         ttsThread.start();
	}
    /**
     * Order matters: pending callbacks are drained first, then the polling thread and the player
     * thread are told to stop, and the player is released last.
     */
    public void TTSFree()
    {
    	speechSleep();
    	stopThreadFlag = true;
        playerInstance.setStopThreading();
    	playerInstance.playFree();
    }
    private void alertMessageDisplay( String szArg1, String szArg2 )
    {
        (new AlertDialog.Builder(mAct))
            .setTitle(   szArg1 )
            .setMessage( szArg2 )
            .setNeutralButton( "Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dlg, int nWhich ) {
                }
            })
            .show();
    }
	public void DictLoad()
	{	
    	System.loadLibrary("speechsynthesis");
    		
        System.out.println(strDBDir);

        int nResult = LoadDB( strDBDir );
        
        System.out.println("Dictionary load return value = " + nResult);

        // Only a return of 1 counts as loaded, and DictFree calls FreeDB only in that case.
        if( nResult == 1 ) gbDBLoaded = true;
    }

	public void DictFree()
	{
		if( gbDBLoaded == true ) FreeDB();
		gbDBLoaded  = false;
	}
	public boolean IsRunning()
	{
		return gbPlay;
	}
	/**
	 * Returns 1 when the text is accepted and 0 when playback is already running or the string is
	 * empty.
	 */
	public int SynthTTSPlay( String str )
	{
		int nSuccess = 0;

        if( IsRunning() == false  &&  str.length() > 0 ) {
            playText    = str;
            startNoteAnimation();
            nSuccess     = 1;
        }
		return nSuccess;
	}
	public void SynthTTSPause()
	{
        // Passes the current gbPause value to the native side without changing it; gbPause itself
        // changes through CM_PAUSETTS and MainPause.
        if( IsRunning() == true ) WaveToOutPause(gbPause);
	}
	public void SynthTTSStop()
	{
		speechStoping(true);
	}
	private void ttsWillPlay()
	{
	}
	
	private void ttsDidPlay()
	{
	}
	
	private void startNoteAnimation()
	{
		// Raised before speechReading so the polling thread stays idle while TextToSpeech runs,
		// and lowered again once it returns.
		gbAnimation = true;
		ttsWillPlay();
		speechReading();
	}
	
	private void stopNoteAnimation()
	{
		ttsDidPlay();
		gbAnimation = false;		
	}
	
	private void speechReading()
	{
		Log.w("speechReading", "play: " + playerInstance.mpsAudio_nTTSCallback );
		// Drains callbacks left from earlier playback before new text starts.
		speechSleep();
        Log.w("speechReading", "selected play: " + playerInstance.mpsAudio_nTTSCallback );
        gbPlay     = true;
		
		// gbPlay is set first so NativePlay calls made during TextToSpeech reach the player; a
		// zero return is treated as failure and stops playback.
		if (TextToSpeech( playText ) == 0)
		{
			Log.e("speechReading", "selected fail");
			speechStoping(true);
		}
		
		stopNoteAnimation();
	}
	
	// Waits until all pending player callbacks have been handled
	private void speechSleep()
	{
		// Busy-waits in 100 ms steps; the counter only falls when TTSCallback runs on the
		// handler's thread.
		while (playerInstance.mpsAudio_nTTSCallback != 0)
        {
			try {
                Thread.sleep(100);
            } catch (Exception iException) {
            }
        }
	}
	
	private void speechStoping(boolean isMessageEnable)
	{
		Log.w("speechStoping", "stop: " + gbPlay + " " + playerInstance.mpsAudio_nTTSCallback + " " + playerInstance.mpsAudio_bTTSCall );
        // Does nothing when not playing, so repeated stop calls have no further effect.
        if ( gbPlay ) {
            playerInstance.MainStop();
            NotificationStop();
            gbPlay = false;

        }
	}
	
	private void NotificationStop()
    {
    }
    private void NotificationResume()
    {
    }
    private void NotificationPause()
    {
    }
    
    private int MainOpen() 
    {
        // Always returns 1.
        int                            success = 1;

        playerInstance.playFree();
        Log.e( "TTSCallBack", "MainOpen" );
        NotificationResume();
        return success;
    }
    /**
     * Reached from CM_OUTCLOSE or when WaveToCallBack returns -1; it stops playback, frees the
     * player and native output, then queues the next-row request so it runs after the current
     * message.
     */
    private void MainClose()
    {
    	speechStoping(false);
        playerInstance.playFree();
        WaveToOutStop();
        
        mNextRowHandler.sendEmptyMessage(0);
        
        Log.e( "TTSCallBack", "MainClose" );
    }

    private void MainPause()
    {
        if( gbPlay ) {
            // Toggles: a paused playback resumes, a running one pauses.
            if( gbPause )
                TTSResume();
            else
                TTSPause();
        }    
        else
            Log.e( "TTSCallBack", "MainPause:nil" );
    }
    
    private void TTSResume()
    {
        if( gbPlay ) {
            Log.e( "TTSCallBack", "MainPause:resume " + playerInstance.isPlaying() );
            playerInstance.setPausing(false);
            NotificationResume();
            gbPause = false;
        }
    }

    private void TTSPause()
    {
        if( gbPlay ) 
        {
            Log.e( "TTSCallBack", "MainPause:pause " + playerInstance.isPlaying() );
            playerInstance.setPausing(true);
            NotificationPause();
            gbPause = true;
        }
    }
    
    private void TTSCallback()
    {
        int result = playCallback();

        // A zero counter means nothing is pending, so it is left as is and the count never drops
        // below zero here.
        if ( playerInstance.mpsAudio_nTTSCallback == 0 )
            Log.w( "TTSThread", "TimerClose "+ result + " " + playerInstance.mpsAudio_nTTSCallback);
        else {
            // A result of 0 marks the end of the voice; for example a counter of 1 with result 0
            // calls TTSVoiceEnd, then drops the counter to 0, after which TTSThread stops posting.
            if( result == 0 ) {
                playerInstance.TTSVoiceEnd();
                Log.w( "TTSThread", "--------------Finished Voice Play-------!!!!!!!!" );
            }
            
            Log.w( "TTSThread", "TimerEnd "+ result + " " + playerInstance.mpsAudio_nTTSCallback);
            playerInstance.mpsAudio_bCallbackFlag  = true;
            playerInstance.mpsAudio_nTTSCallback--;
        }
        
    }

    private int playCallback()
    {
        int result    = WaveToCallBack();
        // -1 closes output at once, but the value is still returned, so TTSCallback goes on to
        // decrement the counter.
        if( result == -1 )
        {
            MainClose();
        }
        return result;
    }
    // Called from native code with CM_* command codes
    public void NativeCallBack( int nClick, int nMessage, int nWParam, int nLParam )
    {
        // Codes not listed here, such as CM_PLAYTTS or CM_DLLDESTROY, are ignored.
        switch( nClick ) 
        {
            case CM_STOPTTS:
                playerInstance.MainStop();
                break;

            case CM_PAUSETTS:
                MainPause();
                break;
            case CM_OUTOPEN:
                MainOpen();
                break;
            case CM_OUTCLOSE:
                MainClose();
                break;
            case CM_REALVIEW:
            	// Passed through mNextPageHandler so checkOverPage runs on that handler's thread
            	// rather than the calling one.
            	Message msg = new Message();
        		msg.arg1 = nWParam;
        		msg.arg2 = nLParam;
        		mNextPageHandler.sendMessage(msg);
                Log.e( "TTSCallBack", "MainRealText = "+ nWParam + ", "+ nLParam );
                break;
        }
    }
    
    public void NativePlay( int nMessage, byte [] bWParam, int nLParam )
    {
        // Audio delivered after playback has stopped is dropped.
        if( gbPlay ) {
            playerInstance.MainPlay( nMessage, bWParam, nLParam );
        }
    }
}
