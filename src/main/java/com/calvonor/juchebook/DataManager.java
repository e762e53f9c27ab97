/*
 * Holds shared static state for the reader: font sizes and typefaces, data file paths, flags for
 * which optional data is present, layout rectangles for the shelf screens, and JNI entry points
 * that load, lay out and export text in native code. Nothing is per-instance, so every class sees
 * one copy, and any class in reach can reassign the non-final fields with no synchronization. The
 * only Java routine, GetFontMetricsInfo, measures ASCII glyph widths with Paint for three
 * typefaces and passes each width table to the native side through setfontmetricsinfo, so the
 * three typeface fields must be assigned before it runs.
 */
package com.calvonor.juchebook;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.calvonor.tfmanager.SecTFManager;

public class DataManager {

    static final int BigFontSize = 32;
    /**
     * Unlike BigFontSize this one is public and non-final, so other code can change it at runtime
     * and later readers get the new value.
     */
    public static int UsualFontSize = 28;

    static final String FontChongbong = "";
    static final String FontGothic = "";
    static final String FontGwangmyong = "";


    /**
     * The type codes run from 0 to 8 with no gaps.
     */
    static final int JCFONTTYPE_CH_USUAL = 0;
    static final int JCFONTTYPE_CH_TITLE = 1;
    static final int JCFONTTYPE_CH_SMALL = 2;
    static final int JCFONTTYPE_CH_TOPTITLE = 3;

    static final int JCFONTTYPE_GH_USUAL = 4;
    static final int JCFONTTYPE_GH_TITLE = 5;

    static final int JCFONTTYPE_GW_USUAL = 6;
    static final int JCFONTTYPE_GW_TITLE = 7;

    static final int JCFONTTYPE_CH_NAME = 8;

    /**
     * The three typefaces start null and are read by GetFontMetricsInfo, so they need to be loaded
     * before that measurement runs.
     */
    public static Typeface faceChongbong = null;
    public static Typeface faceGothic = null;
    public static Typeface faceGwangmyong = null;


    public static SecTFManager tfManager = null;

    /**
     * Each index file is paired with a data file: the book pair and the help pair. loadtext,
     * loadjpg and savepos take such paths as separate szIndex and szData arguments.
     */
    public static String szDicIndex = "/JucheBook/JBook.jdx";
    public static String szDicData = "/JucheBook/JBook.jat";
    public static String szHelpIndex = "/JucheBook/JHelp.jdx";
    public static String szHelpData = "/JucheBook/JHelp.jat";
    public static String szSamhungData = "/samhung/dicdata/";

    /**
     * Eight entries, the same count as the VOLUME entries and the DIC_ARRAY rows.
     */
    public static String[] TITLES = {
            "저작집", "전집", "선집", "단행본", "회고록", "인민들속에서", "주체시대를 빛내이시며", "회상기",
    };


    /**
     * The methods from here down to getrowfrompos are implemented in native code. Several of them
     * take arrays the caller allocates, alongside their return value.
     */
    public native static String[] gettitles();

    public native static short getpagefrompos(int pos);

    public native static void freememory();

    public native static int getposfrompage(short pageno);

    public native static int loadtext(short item, String szIndex, String szData, boolean bHelp);

    public native static int getrowfrompage(short pageno, int[] font, boolean[] indent);

    public native static char[] exportrow(short[] width, byte[] length, byte[] height, int row, boolean bHelp);

    public native static char[] exportrowbypt(short pageno, short y, int[] result);

    public native static char[] getvoicetext(int nPos, int[] ret);

    public native static void setfontmetricsinfo(int type, short[] widths, short size);

    public native static int ordertext(short width, short height, int size, boolean bHelp, short[] pages);

    public native static void savepos(short item, int pos, String szIndex);

    public native static int getrealcharnums(int pos, int n);

    public native static int getnextpagecodepos(short pageno, byte[] pAddCodepos);

    public native static int calcrowjustify(int row, short width, short[] common, short[] remain, boolean bHelp);

    public native static byte[] loadjpg(short id, String szIndex, String szData, int[] size);

    public native static void freehelp();

    public native static int getrowfrompos(int pos);

    /**
     * Presence flags all start false and stay false until other code sets them.
     */
    public static boolean bBookDataExist = false;
    public static boolean bHelpDataExist = false;
    public static boolean bSearchDataExist = false;
    public static boolean bTTS_DBExist = false;

    public static boolean bSamhungExist = false;

    /**
     * Entry i equals the length of row i of DIC_ARRAY: 50, 3, 3, 1 and 8, then 0 for the last
     * three rows, which are empty.
     */
    final static int[] VOLUME = {
            50, 3, 3, 1, 8, 0, 0, 0
    };

    /**
     * Both start at -1, which is not a valid array index, so code can tell apart a value that has
     * never been set.
     */
    public static int VolumeScrollX = -1;
    public static int VolumeSelected = -1;
    /**
     * 36864 and 36865 are 0x9000 and 0x9001, two consecutive IDs just above ID_KEYVIEW's 0x8000.
     */
    static final int ID_VOLUMESCRL = 36864;
    static final int ID_SOUNDBTN = 36865;

    public static final int ID_KEYVIEW = 32768;

    public static final int DICKIND_X = 24;
    public static final int DICKIND_Y = 26;
    public static final int DICKIND_W = 331;
    public static final int DICKIND_H = 43;

    /**
     * The previous and next buttons share DICBTN_Y, DICBTN_W and DICBTN_H and differ only in their
     * x position.
     */
    public static final int DICBTN_PREV_X = 22;
    public static final int DICBTN_NEXT_X = 436;
    public static final int DICBTN_Y = 25;

    public static final int DICBTN_W = 86;
    public static final int DICBTN_H = 43;

    public static final int DICKEY_X = 24;
    public static final int DICKEY_Y = 72;
    public static final int DICKEY_H = 40;

    public static final int DICVIEW_W = 546;
    public static final int DICVIEW_H = 433;

    public static final int DICCONTENT_W = 498;
    public static final int DICCONTENT_H = 338;

    public static final int DICKINDVIEW_W = 195;
    public static final int DICKINDVIEW_H = 252;

    public static final int DICKINDITEM_KR_Y = 160;
    public static final int DICKINDITEM_KR_H = 42;

    public static final int DICKINDITEM_KC_Y = 120;
    public static final int DICKINDITEM_KC_H = 42;


    public static final int DICKINDITEM_KE_Y = 80;
    public static final int DICKINDITEM_KE_H = 42;

    /**
     * The item Y offsets KK 0, INFO1 40, KE 80, KC 120 and KR 160 step by 40, while each is 42
     * high, so neighbouring items overlap by 2. KJ at 201 steps by 41.
     */
    public static final int DICKINDITEM_KK_Y = 0;
    public static final int DICKINDITEM_KK_H = 42;

    public static final int DICKINDITEM_INFO1_Y = 40;
    public static final int DICKINDITEM_INFO1_H = 42;

    public static final int DICKINDITEM_INFO2_Y = 37;
    public static final int DICKINDITEM_INFO2_H = 37;

    public static final int DICKINDITEM_KJ_Y = 201;
    public static final int DICKINDITEM_KJ_H = 42;

    public static final int DICKINDITEM_FORIGN_W = 170;
    public static final int DICKINDITEM_FORIGN_H = 49;

    /**
     * Row lengths match VOLUME entry for entry, and values within each row ascend. Rows 5 to 7 are
     * empty, so any index into them is out of bounds.
     */
    static final short DIC_ARRAY[][] = {
            {
                    0, 51, 131, 190, 237, 286, 347, 396, 433, 464, 490, 520, 557, 582, 601,
                    621, 645, 667, 695, 718, 733, 757, 776, 794, 810, 829, 855, 884, 916,
                    951, 993, 1025, 1062, 1093, 1127, 1157, 1191, 1226, 1256, 1287, 1315,
                    1341, 1370, 1407, 1449, 1472, 1496, 1515, 1531, 1550
            },
            {
                    1700, 1720, 1740
            },
            {
                    2500, 2520, 2540
            },
            {
                    5437
            },

            {
                    5500, 5510, 5520, 5530, 5540, 5550, 5560, 5570
            },
            {

            },
            {

            },
            {

            }
    };

    /**
     * Eight rectangle groups, each with X, Y, W and H plus a smaller _W and _H pair. The first
     * five groups share Y 158 and the last three sit near 432, forming a row of five above a row
     * of three.
     */
    public static int jojakjipX = 92;
    public static int jojakjipY = 158;
    public static int jojakjipW = 178;
    public static int jojakjipH = 188;
    public static int jojakjip_W = 152;
    public static int jojakjip_H = 5;

    public static int jonjipX = 271;
    public static int jonjipY = 158;
    public static int jonjipW = 175;
    public static int jonjipH = 188;
    public static int jonjip_W = 152;
    public static int jonjip_H = 5;

    public static int sonjipX = 452;
    public static int sonjipY = 158;
    public static int sonjipW = 173;
    public static int sonjipH = 188;
    public static int sonjip_W = 147;
    public static int sonjip_H = 4;

    public static int danhaengbonX = 627;
    public static int danhaengbonY = 158;
    public static int danhaengbonW = 155;
    public static int danhaengbonH = 188;

    public static int danhaengbon_W = 128;
    public static int danhaengbon_H = 4;

    public static int hwaegorokX = 783;
    public static int hwaegorokY = 158;
    public static int hwaegorokW = 179;
    public static int hwaegorokH = 188;

    public static int hwaegorok_W = 151;
    public static int hwaegorok_H = 4;

    public static int inmindulX = 142;
    public static int inmindulY = 432;
    public static int inmindulW = 159;
    public static int inmindulH = 169;

    public static int inmindul_W = 150;
    public static int inmindul_H = 13;

    public static int juchesidaerulX = 350;
    public static int juchesidaerulY = 432;
    public static int juchesidaerulW = 157;
    public static int juchesidaerulH = 169;

    public static int juchesidaerul_W = 149;
    public static int juchesidaerul_H = 13;

    public static int hwaesanggiX = 563;
    public static int hwaesanggiY = 433;
    public static int hwaesanggiW = 157;
    public static int hwaesanggiH = 168;

    public static int hwaesanggi_W = 156;
    public static int hwaesanggi_H = 7;

    /**
     * The same eight groups again with suffix 1. Every value is smaller, and the rows sit at Y 125
     * (140 for danhaengbon) and Y 330.
     */
    public static int jojakjipX1 = 68;
    public static int jojakjipY1 = 125;
    public static int jojakjipW1 = 122;
    public static int jojakjipH1 = 150;

    public static int jojakjip_W1 = 120;
    public static int jojakjip_H1 = 4;

    public static int jonjipX1 = 210;
    public static int jonjipY1 = 125;
    public static int jonjipW1 = 121;
    public static int jonjipH1 = 150;

    public static int jonjip_W1 = 120;
    public static int jonjip_H1 = 4;

    public static int sonjipX1 = 351;
    public static int sonjipY1 = 125;
    public static int sonjipW1 = 118;
    public static int sonjipH1 = 150;

    public static int sonjip_W1 = 116;
    public static int sonjip_H1 = 4;

    public static int danhaengbonX1 = 489;
    public static int danhaengbonY1 = 140;
    public static int danhaengbonW1 = 105;
    public static int danhaengbonH1 = 135;

    public static int danhaengbon_W1 = 85;
    public static int danhaengbon_H1 = 4;

    public static int hwaegorokX1 = 612;
    public static int hwaegorokY1 = 125;
    public static int hwaegorokW1 = 122;
    public static int hwaegorokH1 = 150;

    public static int hwaegorok_W1 = 103;
    public static int hwaegorok_H1 = 4;

    public static int inmindulX1 = 107;
    public static int inmindulY1 = 330;
    public static int inmindulW1 = 108;
    public static int inmindulH1 = 135;

    public static int inmindul_W1 = 102;
    public static int inmindul_H1 = 8;

    public static int juchesidaerulX1 = 252;
    public static int juchesidaerulY1 = 330;
    public static int juchesidaerulW1 = 107;
    public static int juchesidaerulH1 = 135;

    public static int juchesidaerul_W1 = 101;
    public static int juchesidaerul_H1 = 8;

    public static int hwaesanggiX1 = 398;
    public static int hwaesanggiY1 = 330;
    public static int hwaesanggiW1 = 106;
    public static int hwaesanggiH1 = 135;

    public static int hwaesanggi_W1 = 105;
    public static int hwaesanggi_H1 = 8;

    /**
     * Six pairs. The first member never decreases from one pair to the next, and each shared first
     * value appears in two adjacent pairs.
     */
    static final int JONJIPAGE[][] = {
            {1930, 6}, {1945, 8},
            {1945, 10}, {1953, 8},
            {1953, 9}, {1958, 3}
    };

    /**
     * jojakjip, jonjip and sonjip use the same 13, 21 and 18 triple. jonjip1 is a smaller variant.
     */
    public static int jojakjipNumW = 13;   // 章节号符号的宽
    public static int jojakjipNumHN = 21;  // 章节号符号的高（在很多页号的地方）
    public static int jojakjipNumHS = 18;  // 章节号符号的高（在书脊的地方）

    public static int jonjipNumW = 13;   // 章节号符号的宽
    public static int jonjipNumHN = 21;  // 章节号符号的高（在很多页号的地方）
    public static int jonjipNumHS = 18;  // 章节号符号的高（在书脊的地方）

    public static int jonjip1NumW = 10;   // 章节号符号的宽
    public static int jonjip1NumHN = 15;  // 章节号符号的高（在很多页号的地方）
    public static int jonjip1NumHS = 13;  // 章节号符号的高（在书脊的地方）

    public static int jonjipAgeYW = 35;  // 年号符号的宽
    public static int jonjipAgeH = 12;  // 年号符号的高

    public static int jonjipAgeMW = 8;  // 月号符号的宽

    public static int jonjipAgeYYS = 60; // 第一个”Y"一的X坐标
    public static int jonjipAgeYY0 = 120; // 第一个”Y"一的Y坐标
    public static int jonjipAgeYXN0 = 175; // 随着x坐标增长第一个数字坐标
    public static int jonjipAgeYXS0 = 210;  // 随着x坐标增长第一个年份符号坐标 

    public static int jonjipAgeMY = 120;  // ”M"的坐标
    public static int jonjipAgeMXS = 80;  // 随着x坐标增长第一个数字坐标



    public static int sonjipNumW = 13;   // 章节号符号的宽
    public static int sonjipNumHN = 21;  // 章节号符号的高（在很多页号的地方）
    public static int sonjipNumHS = 18;  // 章节号符号的高（在书脊的地方）

    public static int hwaegorokNumW = 18;   // 章节号符号的宽
    public static int hwaegorokNumHN = 24;  // 章节号符号的高（在很多页号的地方）
    public static int hwaegorokNumHS = 23;  // 章节号符号的高（在书脊的地方）

    public static int inmindulNumW = 9;   // 章节号符号的宽
    public static int inmindulNumHN = 15;  // 章节号符号的高（在很多页号的地方）
    public static int inmindulNumHS = 13;  // 章节号符号的高（在书脊的地方）

    public static int juchesidaeNumW = 9;   // 章节号符号的宽
    public static int juchesidaeNumHN = 15;  // 章节号符号的高（在很多页号的地方）
    public static int juchesidaeNumHS = 12;  // 章节号符号的高（在书脊的地方）

    public static int hwaesanggiNumW = 8;   // 章节号符号的宽
    public static int hwaesanggiNumHN = 13;  // 章节号符号的高（在很多页号的地方）
    public static int hwaesanggiNumHS = 9;  // 章节号符号的高（在书脊的地方）



    public static int aboutW = 64;
    public static int aboutH = 50;

    public static int searchW = 64;
    public static int searchH = 50;

    /**
     * Short, like the width and height parameters that ordertext takes.
     */
    public static short TextHMargin = 100;      // 文本内容左右边空白

    public static short TextVMargin = 30;

    /**
     * Both stay 0 until other code stores the real screen size.
     */
    public static int ScreenWidth=0;
    public static int ScreenHeight=0;

    /**
     * Builds one width table per typeface for ASCII 32 to 126 and passes it to the native side,
     * tagged 0 for faceChongbong, 1 for faceGothic and 2 for faceGwangmyong, each measured at size
     * 256.
     */
    public static void GetFontMetricsInfo()
    {
        // 96 slots, but the loops fill only indices 0 to 94 (' ' to '~'), so slot 95 stays 0. The
        // array is reused for all three typefaces, and each pass overwrites slots 0 to 94.
        short nFontWidth[] = new short[96];

        Paint m_Paint = new Paint();
        // A one-char array is used so measureText(char[], int, int) can measure a single glyph,
        // with the loop counter stored in it.
        char[] wCode = new char[1];
        // Size 256 matches the size argument passed to setfontmetricsinfo, so the native side can
        // scale these widths to other point sizes.
        m_Paint.setTextSize(256);

        m_Paint.setColor(Color.BLACK);
        m_Paint.setTypeface(DataManager.faceChongbong);
        for ( wCode[0] = ' ' ; wCode[0]<127 ; wCode[0]++ )
        {
            // Rounds up, so a glyph measured at 140.2 is stored as 141 and widths are never
            // under-reported.
            nFontWidth[wCode[0] - ' '] =(short) Math.ceil(m_Paint.measureText(wCode, 0, 1));
            // The measured width of the space is replaced with a fixed half of the text size, 128,
            // for every typeface.
            if ( wCode[0] == ' ' ) nFontWidth[0]=256/2;
        }
        setfontmetricsinfo(0,nFontWidth,(short)256);

        // The same Paint is reused with only the typeface changed, so size and colour carry over
        // from the first pass.
        m_Paint.setTypeface(DataManager.faceGothic);

        for ( wCode[0] = ' ' ; wCode[0]<127 ; wCode[0]++ )
        {
            nFontWidth[wCode[0] - ' '] =(short) Math.ceil(m_Paint.measureText(wCode, 0, 1));
            if ( wCode[0] == ' ' ) nFontWidth[0]=256/2;
        }
        setfontmetricsinfo(1,nFontWidth,(short)256);

        // The third pass, stored under type 2.
        m_Paint.setTypeface(DataManager.faceGwangmyong);

        for ( wCode[0] = ' ' ; wCode[0]<127 ; wCode[0]++ )
        {
            nFontWidth[wCode[0] - ' '] =(short) Math.ceil(m_Paint.measureText(wCode, 0, 1));
            if ( wCode[0] == ' ' ) nFontWidth[0]=256/2;
        }
        setfontmetricsinfo(2,nFontWidth,(short)256);

    }

}
