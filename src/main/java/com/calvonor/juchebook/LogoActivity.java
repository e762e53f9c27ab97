/*
 * Splash screen that first sets the screen size and text margins in DataManager. It then reads the
 * system mount table and prefixes the data paths for help, dictionary, search, speech and Samhung
 * with the first vfat mount under /mnt that holds them. Next it fades the logo in and out, and the
 * end of the second fade finishes this activity and opens ContentsActivity. aniState tells
 * onAnimationEnd which fade has just ended.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvonor.search.SearchDialog;
import com.calvonor.speechsynth.TTSSynthesis;
import com.calvonor.tfmanager.SecTFManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class LogoActivity extends Activity implements Animation.AnimationListener {
	private RelativeLayout frm;
	private ImageView logoView;
	/**
	 * ALPHATOONE while fading in, ALPHATOZERO while fading out.
	 */
	private int aniState	;
	final static int ALPHATOONE = 0;
	final static int ALPHATOZERO = 1;
		
	    /**
	     * Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.aniState = ALPHATOONE;
	        setContentView(R.layout.logo);
	        DataManager.ScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
	        DataManager.ScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
	        // Margins scale from a 1024x768 reference; for example, 1280x800 gives a 125 pixel
	        // side margin and a 31 pixel top margin.
	        DataManager.TextHMargin = (short)((float)DataManager.ScreenWidth * 100/1024);
	        DataManager.TextVMargin = (short)((float)DataManager.ScreenHeight*30/768);
	        
	        this.frm = (RelativeLayout) findViewById(R.id.LogoLayout);
	        this.logoView = (ImageView) findViewById(R.id.LogoImage);
	        
	        String[] mountPoint = new String[2];
	        mountPoint[0] = Environment.getExternalStorageDirectory().getAbsolutePath();		        
	        mountPoint[1] = Environment.getExternalStorageDirectory().getParent();
	        
	        String result = "";
	        String strmnt = "/mnt";
	        String vfat = "vfat";
	        ArrayList<String> arrMountDir = new ArrayList<String>();
	        DataManager.tfManager = new SecTFManager();
	        DataManager.tfManager.mount_sectf(null, null);
	        Process process = null;
	        try {
	        	// Runs "mount" with stderr merged, reads all of its output, then waits for it to
	        	// exit. On any failure result stays empty, no mount is found and every path
	        	// keeps its unprefixed value.
	        	process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
	    		InputStream is = process.getInputStream();
	    		byte[] buffer = new byte[1024];
	    		int nRead;
	    		while ((nRead = is.read(buffer)) != -1)
	    		    result = result + new String(buffer, 0, nRead);
	    		is.close();
	    		process.waitFor();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} finally {
	    		if (process != null)
	    			process.destroy();
	    	}		        
	        
	    	// Every line that contains both "/mnt" and "vfat" is split on whitespace, and each
	    	// token that contains "/mnt" is kept as a mount directory.
	    	String []splitted = result.split("\n");
	    	for(int i=0;i<splitted.length;i++){
	    		if(splitted[i].indexOf(strmnt)!=-1){
	    			if(splitted[i].indexOf(vfat)!=-1){
	    				String []splittedMnt = splitted[i].split("\\s");
		    			for(int j=0;j<splittedMnt.length;j++){
		    				if(splittedMnt[j].indexOf(strmnt)!=-1){
		    					arrMountDir.add(splittedMnt[j]);
		    				}
		    			}
	    			}
	    			
	    		}
	    	}
	    	int nCount = arrMountDir.size();
			
    		// Each data set is looked for in the mounts in order, and only while its flag is
    		// false. The first mount holding all its files wins, and the flag stops a second
    		// prefix being added.
    		for(int i=0; i<nCount;i++){
    			// Help data needs both the data file and the index file on the same mount.
    			if(!DataManager.bHelpDataExist){
    				File f = new File(arrMountDir.get(i)+DataManager.szHelpData);
    		    	if (f.exists()){
    		    		File f2 = new File(arrMountDir.get(i)+DataManager.szHelpIndex);
    					if (f2.exists()){
    						DataManager.szHelpData = arrMountDir.get(i)+DataManager.szHelpData;
    						DataManager.szHelpIndex = arrMountDir.get(i)+DataManager.szHelpIndex;
    						DataManager.bHelpDataExist = true;
    					}
    				}
    			}
    			if(!DataManager.bBookDataExist){
    				File f = new File(arrMountDir.get(i)+DataManager.szDicData);
    		    	if (f.exists()){
    		    		File f2 = new File(arrMountDir.get(i)+DataManager.szDicIndex);
    					if (f2.exists()){
    						DataManager.szDicData = arrMountDir.get(i)+DataManager.szDicData;
    						DataManager.szDicIndex = arrMountDir.get(i)+DataManager.szDicIndex;
    						DataManager.bBookDataExist = true;
    					}
    				}
    			}
    			// Search data is taken only if all five of its files exist on the same mount.
    			if(!DataManager.bSearchDataExist){
    				File f = new File(arrMountDir.get(i)+SearchDialog.szIndexDat);
    		    	if (f.exists()){
    		    		File f2 = new File(arrMountDir.get(i)+SearchDialog.szIndexIdx);
    					if (f2.exists()){
    						File hdx = new File(arrMountDir.get(i)+SearchDialog.szSearchHdx);
        					if (hdx.exists()){
        						File idx = new File(arrMountDir.get(i)+SearchDialog.szSearchIdx);
        						if (idx.exists()){
        							File pdx = new File(arrMountDir.get(i)+SearchDialog.szSearchPdx);
            						if (pdx.exists()){
            							SearchDialog.szIndexDat = arrMountDir.get(i)+SearchDialog.szIndexDat;
            							SearchDialog.szIndexIdx = arrMountDir.get(i)+SearchDialog.szIndexIdx;
            							SearchDialog.szSearchHdx = arrMountDir.get(i)+SearchDialog.szSearchHdx;
            							SearchDialog.szSearchIdx = arrMountDir.get(i)+SearchDialog.szSearchIdx;
            							SearchDialog.szSearchPdx = arrMountDir.get(i)+SearchDialog.szSearchPdx;
            							DataManager.bSearchDataExist = true;
            						}
        						}        						
        					}
    					}
    				}
    			}
    			// Speech data needs the directory to exist; both temp paths are then placed on the
    			// same mount.
    			if(!DataManager.bTTS_DBExist){
    				File f = new File(arrMountDir.get(i)+TTSSynthesis.strDBDir);
    		    	if(f.isDirectory()){
    		    		TTSSynthesis.strDBDir = arrMountDir.get(i)+TTSSynthesis.strDBDir;
    		    		TTSSynthesis.strTemp1 = arrMountDir.get(i)+TTSSynthesis.strTemp1;
    		    		TTSSynthesis.strTemp2 = arrMountDir.get(i)+TTSSynthesis.strTemp2;
    		    		DataManager.bTTS_DBExist = true;
    		    	}
    			}
    			if(!DataManager.bSamhungExist){  
    				File f = new File(arrMountDir.get(i)+DataManager.szSamhungData);
    		    	if (f.isDirectory()){
    		    		DataManager.szSamhungData = arrMountDir.get(i)+DataManager.szSamhungData;
    		    		DataManager.bSamhungExist = true;
    		    	}
    			}
    		} 				        	       
    		// A 2.5 second fade-in; its end starts the fade-out.
    		AlphaAnimation aniFade = new AlphaAnimation(0.0f,1.0f);
	        aniFade.setDuration(2500);
	        aniFade.setRepeatCount(0);
	        aniFade.setAnimationListener(this);
	        this.logoView.startAnimation(aniFade);
	    }
	    
		@Override
		public void onAnimationEnd(Animation animation) {
			// The first end starts the fade-out. The second clears the layout, finishes this
			// activity and starts ContentsActivity, so back navigation does not return to the
			// splash.
			if (this.aniState == ALPHATOONE){
				this.aniState = ALPHATOZERO;
				this.onRemoveSplash();
			}
			else if( this.aniState == ALPHATOZERO){
				this.frm.removeAllViews();
				this.finish();
				Intent intent = new Intent(this, ContentsActivity.class);
				this.startActivity(intent);				
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		@Override
		public void onAnimationStart(Animation animation) {
		
		}
		/**
		 * A 1.5 second fade-out with this activity as listener, so its end reaches onAnimationEnd
		 * with aniState set to ALPHATOZERO.
		 */
		private void onRemoveSplash(){
			AlphaAnimation aniFade = new AlphaAnimation(1.0f,0.0f);
	        aniFade.setDuration(1500);
	        aniFade.setRepeatCount(0);
	        aniFade.setAnimationListener(this);
	        this.logoView.startAnimation(aniFade);			
		}
}
