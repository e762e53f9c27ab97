/*
 * Shows the top-level contents screen of a book reader. It has eight book buttons, each with a
 * shadow image under it, plus help and search buttons, all sized and placed in code from design
 * coordinates held in DataManager. A tap on an available book raises that button while its shadow
 * fades out, lowers any button raised before it, and when the raise ends opens either a title list
 * or a volume picker for that book. onTouch and the two animation listeners share the raised and
 * lowering fields, nContent and bTouchEnable, and touches stay blocked from the start of a
 * selection until onResume. Back asks for confirmation, then unmounts through DataManager before
 * finishing.
 */
package com.calvonor.juchebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvonor.search.SearchDialog;

/**
 * Serves as the touch listener for all ten buttons itself and tells them apart by comparing the
 * touched view with each field through equals.
 */
public class ContentsActivity extends Activity implements View.OnTouchListener
{
    /**
     * One button per book. In onTouch the first five map to nContent 0 to 4, and the last three
     * only show a not-ready dialog.
     */
    private ImageView BtnJojakjip;
    private ImageView BtnJonjip;
    private ImageView BtnSonjip;
    private ImageView BtnDanhaengbon;
    private ImageView BtnHwaegorok;
    private ImageView BtnInmindul;
    private ImageView BtnJuchesidaerul;
    private ImageView BtnHwaesanggi;
    private ImageView About;
    private ImageView Search;
    private ImageView CursorView;
    private SearchDialog searchDlg = null;
    
    /**
     * Shadow images placed just under each book button. onTouch pairs each one with its button,
     * fading it out while the button rises and back in while it lowers.
     */
    private ImageView ShadowJojakjip;
    private ImageView ShadowJonjip;
    private ImageView ShadowSonjip;
    private ImageView ShadowDanhaengbon;
    private ImageView ShadowHwaegorok;
    private ImageView ShadowInmindul;
    private ImageView ShadowJuchesidaerul;
    private ImageView ShadowHwaesanggi;
    
    /**
     * The button currently lifted and its shadow. Both are null until the first selection; after
     * that neither is ever set back to null, so one button stays raised for the life of the
     * activity.
     */
    private ImageView BtnRaised = null;
    private ImageView ShadowRaised = null;
    
    /**
     * The previously raised pair being moved back down. DownTransAniListener reads BtnLowering
     * when its animation ends, so it must not change while that animation runs.
     */
    private ImageView BtnLowering = null;
    private ImageView ShadowLowering = null;
    
    /**
     * Index of the chosen book, 0 to 4, or -1 before any choice. onTouch sets it, and the raise
     * listener and showTitleList read it. Because it is a short, putExtra stores it as a short
     * extra.
     */
    public short nContent = -1;
    
    /**
     * Cleared when a selection animation starts and set again only in onResume. This keeps the
     * raised and lowering fields from being reassigned while animations that read them are still
     * running.
     */
    private boolean bTouchEnable = true;
    
    private int focusLevel = 1;
    private int[] focusMax = {2, 5, 3};
    private int focus = 0;
	
    /**
     * Positive-button action of the exit confirmation in onBackPressed.
     */
    DialogInterface.OnClickListener 
    finishListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
        	//종료시 mount를 빼준다.
        	if(DataManager.tfManager != null)
        		DataManager.tfManager.umount_sectf();
            // finish runs whether or not DataManager held a mount manager to release.
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The native libraries load before any other setup. A repeated loadLibrary for a library
        // already loaded in the process does nothing, so re-creating the activity does not load
        // them twice.
        System.loadLibrary("juchebook");
        System.loadLibrary("search");
        System.loadLibrary("pageflip");
        
        // The layout has to be set before initViews, because initViews looks up the root
        // RelativeLayout by id.
        setContentView(R.layout.contents);
        
        // The typefaces are stored in static DataManager fields, so they outlive this activity
        // instance. GetFontMetricsInfo is called only after all three are assigned.
        DataManager.faceChongbong = Typeface.createFromAsset(getAssets(), "Cb.ttf");
        DataManager.faceGothic = Typeface.createFromAsset(getAssets(), "Gth.ttf");
        DataManager.faceGwangmyong = Typeface.createFromAsset(getAssets(), "Gm.ttf");
        DataManager.GetFontMetricsInfo();
        
        // initViews must run before setListener, because setListener dereferences the buttons
        // initViews creates.
        initViews();
        setListener();
    }
    
    @Override
    protected void onResume() 
    {
    	// Touches are disabled when a selection starts and are turned back on here, for example
    	// when the user returns from the title list or volume screen.
    	bTouchEnable = true;
    	
    	// Puts the cursor back at its starting left margin of -50 on every resume. CursorView is
    	// never null here because onCreate has already run initViews.
    	RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) CursorView.getLayoutParams();
    	lparams.leftMargin = -50;
    	CursorView.setLayoutParams(lparams);
    	
    	super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
        // The dialog is not cancelable, so the back key and outside touches do not dismiss it.
        // "아니" has a null listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage("도서열람을 끝내시겠습니까?")
                .setCancelable(false)
                .setPositiveButton("예", finishListener)
                .setNegativeButton("아니", null);
        
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initViews()
    {
        // Root container from the layout. Every view built below is added to it with absolute
        // margins.
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.ContentsRelative);
        
        // Screens under 600 pixels high get a different background, and the rest keep the one set
        // in the layout.
        if(DataManager.ScreenHeight < 600)
        	rl.setBackgroundResource(R.drawable.contentsback1);
        
        // Scale factors from a design canvas to the real screen: 800x480 for short screens,
        // 1024x768 otherwise. For a 1280x800 screen, fWRate = 1280/1024 = 1.25 and fHRate =
        // 800/768 ≈ 1.0417, so a design rectangle at (100, 200) sized 150x300 becomes left 125,
        // top 208, size 187x312 after the int casts.
        float fWRate = (DataManager.ScreenHeight < 600) ? DataManager.ScreenWidth / 800f : DataManager.ScreenWidth / 1024f;
        float fHRate = (DataManager.ScreenHeight < 600) ? DataManager.ScreenHeight / 480f : DataManager.ScreenHeight / 768f;
        
        RelativeLayout.LayoutParams lparams;
        
        // Both branches build the same sixteen views in the same order, with the same shadow
        // offsets. They differ only in the DataManager constants they read: the names ending in 1
        // for short screens, and the plain names otherwise.
        if(DataManager.ScreenHeight < 600)
        {
        	// Each button is sized and placed by scaling its design width, height, x and y
        	// separately with the width and height factors.
        	BtnJojakjip = new ImageView(this);
        	BtnJojakjip.setBackgroundResource(R.drawable.jojakjip);
    	    lparams = new RelativeLayout.LayoutParams(
    	            (int) (DataManager.jojakjipW1 * fWRate),
    	            (int) (DataManager.jojakjipH1 * fHRate));
    	    lparams.leftMargin = (int) (DataManager.jojakjipX1 * fWRate);
    	    lparams.topMargin = (int) (DataManager.jojakjipY1 * fHRate);
    	    rl.addView(BtnJojakjip, lparams);
    	    
    	    // Each shadow shares its button's left edge and starts at the button's scaled bottom
    	    // (scaled y plus scaled height). Its own size comes from separate underscore
    	    // constants.
    	    ShadowJojakjip = new ImageView(this);
            ShadowJojakjip.setBackgroundResource(R.drawable.jojakjip_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jojakjip_W1 * fWRate),
                    (int) (DataManager.jojakjip_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.jojakjipX1 * fWRate);
            // The -1 is in real pixels, not scaled, so the shadow overlaps the button by one pixel
            // on every screen size.
            lparams.topMargin = (int) (DataManager.jojakjipY1 * fHRate + DataManager.jojakjipH1 * fHRate - 1);
            rl.addView(ShadowJojakjip, lparams);
            
            BtnJonjip = new ImageView(this);
            BtnJonjip.setBackgroundResource(R.drawable.jonjip);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jonjipW1 * fWRate),
                    (int) (DataManager.jonjipH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.jonjipX1 * fWRate);
            lparams.topMargin = (int) (DataManager.jonjipY1 * fHRate);
            rl.addView(BtnJonjip, lparams);
            
            ShadowJonjip = new ImageView(this);
            ShadowJonjip.setBackgroundResource(R.drawable.jonjip_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jonjip_W1 * fWRate),
                    (int) (DataManager.jonjip_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.jonjipX1 * fWRate);
            lparams.topMargin = (int) (DataManager.jonjipY1 * fHRate + DataManager.jonjipH1 * fHRate - 1);
            rl.addView(ShadowJonjip, lparams);
            
            BtnSonjip = new ImageView(this);
            BtnSonjip.setBackgroundResource(R.drawable.sonjip);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.sonjipW1 * fWRate),
                    (int) (DataManager.sonjipH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.sonjipX1 * fWRate);
            lparams.topMargin = (int) (DataManager.sonjipY1 * fHRate);
            rl.addView(BtnSonjip, lparams);
            
            ShadowSonjip = new ImageView(this);
            ShadowSonjip.setBackgroundResource(R.drawable.sonjip_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.sonjip_W1 * fWRate),
                    (int) (DataManager.sonjip_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.sonjipX1 * fWRate);
            // This shadow starts exactly at the button's bottom, with no overlap.
            lparams.topMargin = (int) (DataManager.sonjipY1 * fHRate + DataManager.sonjipH1 * fHRate);
            rl.addView(ShadowSonjip, lparams);
            
            BtnDanhaengbon = new ImageView(this);
            BtnDanhaengbon.setBackgroundResource(R.drawable.danhaengbon);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.danhaengbonW1 * fWRate),
                    (int) (DataManager.danhaengbonH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.danhaengbonX1 * fWRate);
            lparams.topMargin = (int) (DataManager.danhaengbonY1 * fHRate);
            rl.addView(BtnDanhaengbon, lparams);
            
            ShadowDanhaengbon = new ImageView(this);
            ShadowDanhaengbon.setBackgroundResource(R.drawable.danhaengbon_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.danhaengbon_W1 * fWRate),
                    (int) (DataManager.danhaengbon_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.danhaengbonX1 * fWRate);
            lparams.topMargin = (int) (DataManager.danhaengbonY1 * fHRate + DataManager.danhaengbonH1 * fHRate);
            rl.addView(ShadowDanhaengbon, lparams);
            
            BtnHwaegorok = new ImageView(this);
            BtnHwaegorok.setBackgroundResource(R.drawable.hwaegorok);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaegorokW1 * fWRate),
                    (int) (DataManager.hwaegorokH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaegorokX1 * fWRate);
            lparams.topMargin = (int) (DataManager.hwaegorokY1 * fHRate);
            rl.addView(BtnHwaegorok, lparams);
            
            ShadowHwaegorok = new ImageView(this);
            ShadowHwaegorok.setBackgroundResource(R.drawable.hwaegorok_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaegorok_W1 * fWRate),
                    (int) (DataManager.hwaegorok_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaegorokX1 * fWRate);
            lparams.topMargin = (int) (DataManager.hwaegorokY1 * fHRate + DataManager.hwaegorokH1 * fHRate);
            rl.addView(ShadowHwaegorok, lparams);
            
            BtnInmindul = new ImageView(this);
            BtnInmindul.setBackgroundResource(R.drawable.inmindul);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.inmindulW1 * fWRate),
                    (int) (DataManager.inmindulH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.inmindulX1 * fWRate);
            lparams.topMargin = (int) (DataManager.inmindulY1 * fHRate);
            rl.addView(BtnInmindul, lparams);
            
            ShadowInmindul = new ImageView(this);
            ShadowInmindul.setBackgroundResource(R.drawable.inmindul_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.inmindul_W1 * fWRate),
                    (int) (DataManager.inmindul_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.inmindulX1 * fWRate);
            // This pair and the next overlap their shadows by six unscaled pixels instead of one.
            lparams.topMargin = (int) (DataManager.inmindulY1 * fHRate + DataManager.inmindulH1 * fHRate - 6);
            rl.addView(ShadowInmindul, lparams);
            
            BtnJuchesidaerul = new ImageView(this);
            BtnJuchesidaerul.setBackgroundResource(R.drawable.juchesidaerul);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.juchesidaerulW1 * fWRate),
                    (int) (DataManager.juchesidaerulH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.juchesidaerulX1 * fWRate);
            lparams.topMargin = (int) (DataManager.juchesidaerulY1 * fHRate);
            rl.addView(BtnJuchesidaerul, lparams);
            
            ShadowJuchesidaerul = new ImageView(this);
            ShadowJuchesidaerul.setBackgroundResource(R.drawable.juchesidaerul_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.juchesidaerul_W1 * fWRate),
                    (int) (DataManager.juchesidaerul_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.juchesidaerulX1 * fWRate);
            lparams.topMargin = (int) (DataManager.juchesidaerulY1 * fHRate + DataManager.juchesidaerulH1 * fHRate - 6);
            rl.addView(ShadowJuchesidaerul, lparams);
            
            BtnHwaesanggi = new ImageView(this);
            BtnHwaesanggi.setBackgroundResource(R.drawable.hwaesanggi);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaesanggiW1 * fWRate),
                    (int) (DataManager.hwaesanggiH1 * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaesanggiX1 * fWRate);
            lparams.topMargin = (int) (DataManager.hwaesanggiY1 * fHRate);
            rl.addView(BtnHwaesanggi, lparams);
            
            ShadowHwaesanggi = new ImageView(this);
            ShadowHwaesanggi.setBackgroundResource(R.drawable.hwaesanggi_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaesanggi_W1 * fWRate),
                    (int) (DataManager.hwaesanggi_H1 * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaesanggiX1 * fWRate);
            lparams.topMargin = (int) (DataManager.hwaesanggiY1 * fHRate + DataManager.hwaesanggiH1 * fHRate);
            rl.addView(ShadowHwaesanggi, lparams);
        
        }
        else
        {
        	// Larger-screen set, built from the same pattern with the unsuffixed coordinates.
        	BtnJojakjip = new ImageView(this);
            BtnJojakjip.setBackgroundResource(R.drawable.jojakjip);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jojakjipW * fWRate),
                    (int) (DataManager.jojakjipH * fHRate));
            lparams.leftMargin = (int) (DataManager.jojakjipX * fWRate);
            lparams.topMargin = (int) (DataManager.jojakjipY * fHRate);
            rl.addView(BtnJojakjip, lparams);

            ShadowJojakjip = new ImageView(this);
            ShadowJojakjip.setBackgroundResource(R.drawable.jojakjip_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jojakjip_W * fWRate),
                    (int) (DataManager.jojakjip_H * fHRate));
            lparams.leftMargin = (int) (DataManager.jojakjipX * fWRate);
            // The same one-pixel overlap as on short screens.
            lparams.topMargin = (int) (DataManager.jojakjipY * fHRate + DataManager.jojakjipH * fHRate - 1);
            rl.addView(ShadowJojakjip, lparams);

            BtnJonjip = new ImageView(this);
            BtnJonjip.setBackgroundResource(R.drawable.jonjip);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jonjipW * fWRate),
                    (int) (DataManager.jonjipH * fHRate));
            lparams.leftMargin = (int) (DataManager.jonjipX * fWRate);
            lparams.topMargin = (int) (DataManager.jonjipY * fHRate);
            rl.addView(BtnJonjip, lparams);

            ShadowJonjip = new ImageView(this);
            ShadowJonjip.setBackgroundResource(R.drawable.jonjip_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.jonjip_W * fWRate),
                    (int) (DataManager.jonjip_H * fHRate));
            lparams.leftMargin = (int) (DataManager.jonjipX * fWRate);
            lparams.topMargin = (int) (DataManager.jonjipY * fHRate + DataManager.jonjipH * fHRate - 1);
            rl.addView(ShadowJonjip, lparams);

            BtnSonjip = new ImageView(this);
            BtnSonjip.setBackgroundResource(R.drawable.sonjip);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.sonjipW * fWRate),
                    (int) (DataManager.sonjipH * fHRate));
            lparams.leftMargin = (int) (DataManager.sonjipX * fWRate);
            lparams.topMargin = (int) (DataManager.sonjipY * fHRate);
            rl.addView(BtnSonjip, lparams);

            ShadowSonjip = new ImageView(this);
            ShadowSonjip.setBackgroundResource(R.drawable.sonjip_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.sonjip_W * fWRate),
                    (int) (DataManager.sonjip_H * fHRate));
            lparams.leftMargin = (int) (DataManager.sonjipX * fWRate);
            lparams.topMargin = (int) (DataManager.sonjipY * fHRate + DataManager.sonjipH * fHRate);
            rl.addView(ShadowSonjip, lparams);

            BtnDanhaengbon = new ImageView(this);
            BtnDanhaengbon.setBackgroundResource(R.drawable.danhaengbon);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.danhaengbonW * fWRate),
                    (int) (DataManager.danhaengbonH * fHRate));
            lparams.leftMargin = (int) (DataManager.danhaengbonX * fWRate);
            lparams.topMargin = (int) (DataManager.danhaengbonY * fHRate);
            rl.addView(BtnDanhaengbon, lparams);

            ShadowDanhaengbon = new ImageView(this);
            ShadowDanhaengbon.setBackgroundResource(R.drawable.danhaengbon_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.danhaengbon_W * fWRate),
                    (int) (DataManager.danhaengbon_H * fHRate));
            lparams.leftMargin = (int) (DataManager.danhaengbonX * fWRate);
            lparams.topMargin = (int) (DataManager.danhaengbonY * fHRate + DataManager.danhaengbonH * fHRate);
            rl.addView(ShadowDanhaengbon, lparams);

            BtnHwaegorok = new ImageView(this);
            BtnHwaegorok.setBackgroundResource(R.drawable.hwaegorok);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaegorokW * fWRate),
                    (int) (DataManager.hwaegorokH * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaegorokX * fWRate);
            lparams.topMargin = (int) (DataManager.hwaegorokY * fHRate);
            rl.addView(BtnHwaegorok, lparams);

            ShadowHwaegorok = new ImageView(this);
            ShadowHwaegorok.setBackgroundResource(R.drawable.hwaegorok_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaegorok_W * fWRate),
                    (int) (DataManager.hwaegorok_H * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaegorokX * fWRate);
            lparams.topMargin = (int) (DataManager.hwaegorokY * fHRate + DataManager.hwaegorokH * fHRate);
            rl.addView(ShadowHwaegorok, lparams);

            BtnInmindul = new ImageView(this);
            BtnInmindul.setBackgroundResource(R.drawable.inmindul);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.inmindulW * fWRate),
                    (int) (DataManager.inmindulH * fHRate));
            lparams.leftMargin = (int) (DataManager.inmindulX * fWRate);
            lparams.topMargin = (int) (DataManager.inmindulY * fHRate);
            rl.addView(BtnInmindul, lparams);

            ShadowInmindul = new ImageView(this);
            ShadowInmindul.setBackgroundResource(R.drawable.inmindul_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.inmindul_W * fWRate),
                    (int) (DataManager.inmindul_H * fHRate));
            lparams.leftMargin = (int) (DataManager.inmindulX * fWRate);
            // The same six-pixel overlap as on short screens.
            lparams.topMargin = (int) (DataManager.inmindulY * fHRate + DataManager.inmindulH * fHRate - 6);
            rl.addView(ShadowInmindul, lparams);

            BtnJuchesidaerul = new ImageView(this);
            BtnJuchesidaerul.setBackgroundResource(R.drawable.juchesidaerul);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.juchesidaerulW * fWRate),
                    (int) (DataManager.juchesidaerulH * fHRate));
            lparams.leftMargin = (int) (DataManager.juchesidaerulX * fWRate);
            lparams.topMargin = (int) (DataManager.juchesidaerulY * fHRate);
            rl.addView(BtnJuchesidaerul, lparams);

            ShadowJuchesidaerul = new ImageView(this);
            ShadowJuchesidaerul.setBackgroundResource(R.drawable.juchesidaerul_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.juchesidaerul_W * fWRate),
                    (int) (DataManager.juchesidaerul_H * fHRate));
            lparams.leftMargin = (int) (DataManager.juchesidaerulX * fWRate);
            lparams.topMargin = (int) (DataManager.juchesidaerulY * fHRate + DataManager.juchesidaerulH * fHRate - 6);
            rl.addView(ShadowJuchesidaerul, lparams);

            BtnHwaesanggi = new ImageView(this);
            BtnHwaesanggi.setBackgroundResource(R.drawable.hwaesanggi);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaesanggiW * fWRate),
                    (int) (DataManager.hwaesanggiH * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaesanggiX * fWRate);
            lparams.topMargin = (int) (DataManager.hwaesanggiY * fHRate);
            rl.addView(BtnHwaesanggi, lparams);

            ShadowHwaesanggi = new ImageView(this);
            ShadowHwaesanggi.setBackgroundResource(R.drawable.hwaesanggi_);
            lparams = new RelativeLayout.LayoutParams(
                    (int) (DataManager.hwaesanggi_W * fWRate),
                    (int) (DataManager.hwaesanggi_H * fHRate));
            lparams.leftMargin = (int) (DataManager.hwaesanggiX * fWRate);
            lparams.topMargin = (int) (DataManager.hwaesanggiY * fHRate + DataManager.hwaesanggiH * fHRate);
            rl.addView(ShadowHwaesanggi, lparams);
        }
        
        // Help button, anchored to the parent's right edge with a scaled 20-pixel right margin.
        About = new ImageView(this);
        About.setBackgroundResource(R.drawable.about);
        lparams = new RelativeLayout.LayoutParams((int) (DataManager.aboutW * fWRate), (int) (DataManager.aboutH * fHRate));
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lparams.rightMargin = (int) (20 * fWRate);
        // The ternary binds before the cast and the multiply applies only to its second branch.
        // Short screens get a fixed 35-pixel top margin, and others get 25 scaled by fHRate, for
        // example 25 * 1.0417 → 26.
        lparams.topMargin = (int) (DataManager.ScreenHeight < 600 ? 35 : 25 * fHRate);
        rl.addView(About, lparams);

        Search = new ImageView(this);
        Search.setBackgroundResource(R.drawable.search);
        lparams = new RelativeLayout.LayoutParams((int) (DataManager.searchW * fWRate), (int) (DataManager.searchH * fHRate));
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The right margin is the help button's margin plus its scaled width, so search sits
        // directly to the left of help on the same row.
        lparams.rightMargin = (int) (20 * fWRate + DataManager.aboutW * fWRate);
        lparams.topMargin = (int) (DataManager.ScreenHeight < 600 ? 35 : 25 * fHRate);
        rl.addView(Search, lparams);
        
        // Decorative image with no listener. Its design size is 351x134 on the 480-high canvas and
        // 651x294 on the 768-high one, scaled like everything else.
        ImageView flower = new ImageView(this);
        flower.setBackgroundResource(R.drawable.flower);
        if(DataManager.ScreenHeight < 600) //480
        {
        	lparams = new RelativeLayout.LayoutParams((int) (351 * fWRate), (int) (134 * fHRate));
        }
        else //768
        	lparams = new RelativeLayout.LayoutParams((int) (651 * fWRate), (int) (294 * fHRate));
        
        // Anchored to the bottom-right corner. RelativeLayout draws children in the order they are
        // added, so it draws over any button it overlaps.
        lparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addView(flower, lparams);
        
        // Cursor image, added last so it draws above every other view.
        CursorView = new ImageView(this);
        CursorView.setBackgroundResource(R.drawable.cursor);
        
        // A square side scaled from the drawable's intrinsic width against a 712-pixel reference
        // height, then halved. For an intrinsic width of 64 on an 800-high screen: 64*800/712 =
        // 71.9, cast to 71, then 71/2 = 35 by integer division.
        int wh = (int) ((float)CursorView.getBackground().getIntrinsicWidth() * DataManager.ScreenHeight / 712f) / 2;
        lparams = new RelativeLayout.LayoutParams(wh, wh);
        // The negative margin starts the cursor partly off the left edge. onResume restores this
        // value.
        lparams.leftMargin = -50;
        
        rl.addView(CursorView, lparams);
    }

    private void setListener()
    {
        // Every book button, including the three that only show a dialog, sends its touches to
        // onTouch.
        BtnJojakjip.setOnTouchListener(this);
        BtnJonjip.setOnTouchListener(this);
        BtnSonjip.setOnTouchListener(this);
        BtnDanhaengbon.setOnTouchListener(this);
        BtnHwaegorok.setOnTouchListener(this);
        BtnInmindul.setOnTouchListener(this);
        BtnJuchesidaerul.setOnTouchListener(this);
        BtnHwaesanggi.setOnTouchListener(this);
        
        // Help and search use the same listener; onTouch handles them before any book logic.
        About.setOnTouchListener(this);
        Search.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
    	ImageView shadow = null;
    	
    	// While a selection animation runs, every event is consumed and ignored, so the pressed
    	// images and dialogs cannot appear either.
    	if(!bTouchEnable)
    		return true;
    	
        // Only down and up are handled. Move, cancel and other actions fall through to return
        // true.
        switch (event.getAction())
        {
            // Only help and search show a pressed image on down. Book buttons do nothing here, but
            // the final return true still consumes the down, so their up event is delivered.
            case MotionEvent.ACTION_DOWN:
                if(v.equals(About))
                {
                    About.setBackgroundResource(R.drawable.about1);
                }
                else if(v.equals(Search))
                {
                    Search.setBackgroundResource(R.drawable.search1);
                }
                break;
                
            case MotionEvent.ACTION_UP:
            {
                // Help restores its normal image first, then either reports missing help data or
                // opens the Help screen.
                if (v.equals(About))
                {
                	About.setBackgroundResource(R.drawable.about);
                	
                	System.gc();
                	
                	// This flag in DataManager decides between the dialog and the Help screen; it
                	// is not checked here beyond its value.
                	if(!DataManager.bHelpDataExist)
                	{
                		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("도움말자료가 없습니다.")
                               .setCancelable(false)
                               .setPositiveButton("예", new DialogInterface.OnClickListener() 
                               {
                                   // Empty handler: the button only dismisses the dialog.
                                   public void onClick(DialogInterface dialog, int id) 
                                   {
                                   }
                               });
                        final AlertDialog alert = builder.create();
                        alert.show();
                	}
                	else
                	{
                		startActivity(new Intent(this, Help.class));
                	}
                	// Returns without clearing bTouchEnable, so opening help does not block
                	// touches when the user comes back.
                	return true;
                }
                else if (v.equals(Search))
                {
                	Search.setBackgroundResource(R.drawable.search);
                	
                	// Search follows the same pattern as help, checking its own DataManager flag.
                	if(!DataManager.bSearchDataExist)
                	{
                		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("검색용자료가 없습니다.")
                               .setCancelable(false)
                               .setPositiveButton("예", new DialogInterface.OnClickListener() 
                               {
                                   public void onClick(DialogInterface dialog, int id) 
                                   {
                                	   
                                   }
                               });
                        final AlertDialog alert = builder.create();
                        alert.show();
                	}
                	else
                	{
                		// A new SearchDialog is created on every tap and replaces the previous
                		// reference in searchDlg.
                		searchDlg = new SearchDialog(this);
            			searchDlg.show();
                	}
                    return true;
                }
                
                // The first five book buttons pick a content index and the shadow that belongs to
                // that button.
                if(v.equals(BtnJojakjip))
                {
                	nContent = 0;
                	shadow = ShadowJojakjip;
                }
                else if(v.equals(BtnJonjip))
                {
                	nContent = 1;
                	shadow = ShadowJonjip;
                }
                else if(v.equals(BtnSonjip))
                {
                	nContent = 2;
                	shadow = ShadowSonjip;
                }
                else if(v.equals(BtnDanhaengbon))
                {
                	nContent = 3;
                	shadow = ShadowDanhaengbon;
                }
                else if(v.equals(BtnHwaegorok))
                {
                	nContent = 4;
                	shadow = ShadowHwaegorok;
                }
                else if(v.equals(BtnInmindul))
                {
                    // Not-ready books show a dialog and return before bTouchEnable is cleared. No
                    // button moves, and nContent keeps its previous value.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("미안하지만 아직 자료가 준비되지 않았습니다.")
                           .setCancelable(false)
                           .setPositiveButton("확인", new DialogInterface.OnClickListener() 
                           {
                               public void onClick(DialogInterface dialog, int id) 
                               {
                               }
                           });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
                else if(v.equals(BtnJuchesidaerul))
                {
                	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("미안하지만 아직 자료가 준비되지 않았습니다.")
                           .setCancelable(false)
                           .setPositiveButton("확인", new DialogInterface.OnClickListener() 
                           {
                               public void onClick(DialogInterface dialog, int id) 
                               {
                               }
                           });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    return false;
                }
                else if(v.equals(BtnHwaesanggi))
                {
                	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("미안하지만 아직 자료가 준비되지 않았습니다.")
                           .setCancelable(false)
                           .setPositiveButton("확인", new DialogInterface.OnClickListener() 
                           {
                               public void onClick(DialogInterface dialog, int id) 
                               {
                               }
                           });
                    final AlertDialog alert = builder.create();
                    alert.show();
                	return true;
                }
                
                // Touches are blocked from here until onResume. This keeps nContent, BtnRaised and
                // BtnLowering fixed while the animations and their listeners use them.
                bTouchEnable = false;
                
                if(BtnRaised != null)
                {
                	// Tapping the button that is already raised skips all animation and opens its
                	// screen at once. Touches stay disabled until the activity resumes.
                	if(BtnRaised.equals(v))
                	{
                		showTitleList(nContent);
                		return true;
                	}
                
                	// The old raised pair becomes the lowering pair before BtnRaised is
                	// overwritten below. The down listener relies on this reference.
                	BtnLowering = BtnRaised;
                	ShadowLowering = ShadowRaised;
                	
            		// The step is 20 design pixels against a 712-pixel reference height. An
            		// 800-high screen gives 20*800/712 ≈ 22.47 pixels, and a 480-high screen gives
            		// ≈ 13.48.
            		float down = 20f * DataManager.ScreenHeight / 712f;
					
					TranslateAnimation aniDown = new TranslateAnimation(
					     Animation.ABSOLUTE, 0,
					     Animation.ABSOLUTE, 0,
					     Animation.ABSOLUTE, 0,
					     Animation.ABSOLUTE, down);
					
					aniDown.setRepeatCount(0);
					aniDown.setDuration(600);
					// fillAfter keeps the button at its moved position after the 600 ms.
					// DownTransAniListener then clears it and moves the layout position to match.
					aniDown.setFillAfter(true);
					aniDown.setAnimationListener(new DownTransAniListener());
					BtnLowering.startAnimation(aniDown);
					
					// The lowered button's shadow fades from invisible back to fully visible over
					// the same 600 ms.
					AlphaAnimation aniFade = new AlphaAnimation(0, 1);
					aniFade.setRepeatCount(0);
					aniFade.setDuration(600);
					aniFade.setFillAfter(true);
					ShadowLowering.startAnimation(aniFade);
                }
                
                // Every view registered with this listener is an ImageView, so the cast holds for
                // the book buttons that reach this point.
                BtnRaised = (ImageView)v;
                ShadowRaised = shadow;

            	// The same step as lowering, but negative, so the button moves up the screen.
            	float up = -20f * DataManager.ScreenHeight / 712f;
				
				TranslateAnimation aniUp = new TranslateAnimation(
				     Animation.ABSOLUTE, 0,
				     Animation.ABSOLUTE, 0,
				     Animation.ABSOLUTE, 0,
				     Animation.ABSOLUTE, up);
				
				aniUp.setRepeatCount(0);
				aniUp.setDuration(600);
				aniUp.setFillAfter(true);
				// When this animation ends, its listener fixes the margin and opens the next
				// screen. The lowering animation, if any, runs alongside it for the same duration.
				aniUp.setAnimationListener(new UpTransAniListener());
				BtnRaised.startAnimation(aniUp);
				
				// The raised button's shadow fades out and, through fillAfter, stays invisible.
				AlphaAnimation aniFade = new AlphaAnimation(1, 0);
				aniFade.setRepeatCount(0);
				aniFade.setDuration(600);
				aniFade.setFillAfter(true);
				ShadowRaised.startAnimation(aniFade);
            }
        }

		// Events that reach this point are consumed, whether or not they changed anything.
		return true;
    }
    
    /**
     * Opens the screen for the chosen book. The parameter and the field hold the same value at
     * every call in this class, but the extras read the field through this.nContent.
     */
    private void showTitleList(int nContent)
    {
    	// Content 3 goes straight to the title list. It also passes an "Index" taken from the
    	// first column of that row in DataManager.DIC_ARRAY, so the array needs at least four
    	// rows.
    	if(nContent == 3)
    	{
    		System.gc();
			Intent intent = new Intent(this, TitleListActivity.class);
			
			intent.putExtra("Index", DataManager.DIC_ARRAY[nContent][0]);
			// nContent is a short, so this overload stores a short extra; the receiving screen
			// must read it as a short.
			intent.putExtra("Content", this.nContent);
			startActivity(intent); //새로운 화면으로
    	}
    	else
    	{
    		System.gc();
			// Every other content, 0, 1, 2 or 4, goes to the volume picker with only the content
			// index.
			Intent intent = new Intent(this, VolumeSelectActivity.class);
			
			
			intent.putExtra("Content", this.nContent);
			startActivity(intent); //새로운 화면으로
    	}
    }
    
    /**
     * Finishes the lowering move by turning the animated offset into a real layout change, so
     * later layout passes keep the button down.
     */
    private class DownTransAniListener implements Animation.AnimationListener
    {
    	public void onAnimationEnd(Animation animation) 
    	{
    		// 원위치로
			BtnLowering.clearAnimation();

			// clearAnimation drops the filled-after offset, which would send the button back to
			// its old margin. Adding the same step to topMargin puts its layout position where the
			// animation ended.
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) BtnLowering.getLayoutParams();
			// The step is cut to whole pixels, as in raising, so that a raise and a lowering
			// cancel out: a step of 21.57 moves 21 pixels each way.
			lparams.topMargin += (int)(20f * DataManager.ScreenHeight / 712f);
			BtnLowering.setLayoutParams(lparams);
		 	
		}

		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	}

	/**
	 * Finishes the raise by moving the button's layout position up, then opens the chosen book's
	 * screen.
	 */
	private class UpTransAniListener implements Animation.AnimationListener
	{
		public void onAnimationEnd(Animation animation) 
		{
			// 원위치로
			BtnRaised.clearAnimation();

			// Without this change the raised button would drop back once clearAnimation removed
			// the filled-after offset.
			RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams) BtnRaised.getLayoutParams();
			// The same whole-pixel step as lowering.
			lparams.topMargin -= (int)(20f * DataManager.ScreenHeight / 712f);
			BtnRaised.setLayoutParams(lparams);
			
			// Runs only after the layout is updated. nContent cannot have changed since the tap,
			// because touches have stayed disabled.
			showTitleList(nContent);
		}

		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	}
}
