/*
 * Streams synthesized speech through a file-backed queue shared by two threads. MainPlay appends
 * each PCM piece at mWritePos and queues its length. run(), on its own thread, takes pieces in
 * order through nextPiece and writes them to an AudioTrack that is rebuilt whenever the sample
 * rate changes. All queue and file state is guarded by this object's monitor. When idle or paused
 * the player waits 20 ms at a time, and notifyAll cuts that wait short. MainStop and playFree drop
 * the queue and close the file, and setStopThreading ends the loop.
 */
package com.calvonor.speechsynth;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedList;

/**
 * Plays the speech engine's PCM (16-bit mono, the sample rate in MainPlay's message). Each text
 * is buffered in one of the two temp files, which take turns; every piece that has been played
 * counts one in mpsAudio_nTTSCallback, and once the text's end is marked and all of it has been
 * played, one more.
 */
public class AudioPlayer implements Runnable
{
	public volatile int mpsAudio_nTTSCallback = 0;
	public volatile boolean mpsAudio_bTTSCall = false;
	public volatile boolean mpsAudio_bCallbackFlag = false;

	private Handler mHandler;
	private String[] mTempPaths;
	private int mTempIndex = 0;
	/**
	 * Null means no text is being buffered; the next MainPlay opens the current temp file.
	 */
	private RandomAccessFile mBuffer = null;
	/**
	 * Pieces are read back in queue order, so mReadPos trails mWritePos by the sum of the queued
	 * lengths.
	 */
	private long mReadPos = 0;
	private long mWritePos = 0;
	private LinkedList<Integer> mPieces = new LinkedList<Integer>();
	private AudioTrack mTrack = null;
	private int mSampleRate = 0;
	private volatile boolean mStop = false;
	private volatile boolean mPausing = false;
	private volatile boolean mPlaying = false;
	private boolean mVoiceEnd = false;

	public AudioPlayer(Handler handler, String strTemp1, String strTemp2)
	{
		mHandler = handler;
		mTempPaths = new String[] {strTemp1, strTemp2};
	}

	public synchronized void MainPlay(int message, byte[] data, int length)
	{
		try
		{
			// The first piece of a text truncates its temp file and resets both positions.
			if(mBuffer == null)
			{
				File f = new File(mTempPaths[mTempIndex]);
				f.getParentFile().mkdirs();
				mBuffer = new RandomAccessFile(f, "rw");
				mBuffer.setLength(0);
				mReadPos = mWritePos = 0;
			}
			mBuffer.seek(mWritePos);
			mBuffer.write(data, 0, length);
			mWritePos += length;
			// run compares the track against the latest rate set here.
			mSampleRate = message;
			mPieces.add(length);
			// Wakes the player thread from its wait.
			notifyAll();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The next piece to play, or null; marks the text's end once it has all been played. */
	private synchronized byte[] nextPiece() throws Exception
	{
		if(mPausing || mPieces.isEmpty())
		{
			// The end mark counts once, and only after the queue has drained while not paused: a
			// text of three pieces followed by TTSVoiceEnd brings the counter to 3 as they play,
			// then to 4.
			if(!mPausing && mVoiceEnd)
			{
				mVoiceEnd = false;
				mpsAudio_nTTSCallback++;
			}
			mPlaying = false;
			// wait releases the monitor so that MainPlay and setPausing can get in meanwhile.
			wait(20);
			return null;
		}
		byte[] piece = new byte[mPieces.removeFirst()];
		mBuffer.seek(mReadPos);
		mBuffer.readFully(piece);
		mReadPos += piece.length;
		mPlaying = true;
		return piece;
	}

	@Override
	public void run()
	{
		while(!mStop)
		{
			try
			{
				byte[] piece = nextPiece();
				if(piece == null)
					continue;
				// The track is rebuilt when there is none or the rate differs, with a buffer of at
				// least 4096 bytes.
				if(mTrack == null || mTrack.getSampleRate() != mSampleRate)
				{
					if(mTrack != null)
						mTrack.release();
					int min = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096), AudioTrack.MODE_STREAM);
					mTrack.play();
				}
				// Written outside the lock, so MainPlay can keep queueing while the track takes
				// the data.
				mTrack.write(piece, 0, piece.length);
				synchronized(this)
				{
					// A piece dropped by MainStop while it was being written is not counted.
					if(mBuffer != null)
						mpsAudio_nTTSCallback++;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// The player thread releases its own track once mStop ends the loop.
		if(mTrack != null)
			mTrack.release();
		mTrack = null;
	}

	public synchronized void setPausing(boolean pausing)
	{
		mPausing = pausing;
		if(mTrack != null)
		{
			// The track is paused and resumed in step with mPausing, so audio already queued halts
			// as well.
			if(pausing)
				mTrack.pause();
			else
				mTrack.play();
		}
		notifyAll();
	}

	public boolean isPlaying()
	{
		// mPlaying turns false as soon as nextPiece finds nothing to play.
		return mPlaying && !mPausing;
	}

	/**
	 * Stops and drops everything queued, with the callbacks still owed for it and the one already
	 * posted to the handler (its only message), so that TTSThread posts again for the next voice.
	 */
	public synchronized void MainStop()
	{
		mPieces.clear();
		mVoiceEnd = false;
		mPausing = false;
		mpsAudio_nTTSCallback = 0;
		mHandler.removeCallbacksAndMessages(null);
		mpsAudio_bTTSCall = false;
		if(mTrack != null)
		{
			// Pause then flush discards the audio already handed to the track.
			mTrack.pause();
			mTrack.flush();
		}
		playFree();
	}

	/** Frees the buffer; the next text goes to the other temp file. */
	public synchronized void playFree()
	{
		mPieces.clear();
		if(mBuffer != null)
		{
			try
			{
				mBuffer.close();
			}
			catch(Exception e)
			{
			}
			mBuffer = null;
			// Flips between 0 and 1.
			mTempIndex = 1 - mTempIndex;
		}
	}

	public synchronized void TTSVoiceEnd()
	{
		// Counted by nextPiece once the queue has emptied.
		mVoiceEnd = true;
	}

	public synchronized void setStopThreading()
	{
		mStop = true;
		// run checks mStop at the top of each pass; notifyAll ends a pending wait.
		notifyAll();
	}
}
