/*
 * Opens a web portal for this device. On creation it reads the screen size, builds a per-device
 * URL and hands it to whatever app handles ACTION_VIEW; on restart it rebuilds the URL and tries
 * the stock browser first. The URL carries an id that get_sysid reads from one of two absolute
 * file paths, or else creates from the clock plus a random number and saves in the app's private
 * files. get_dn puts the vendor tag and a fresh random hex string in front of that id, so the
 * prefix changes on every call. The screen size is kept in static fields that onCreate fills and
 * onRestart reuses.
 */
package com.GarvoRia.android.h;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Random;

public class HActivity extends Activity 
{
    /** Vendor tag prefixed to the system id. */
    public final static String vendor = "huaqi01";

    public final static String encoding_def = "UTF-8";
    /**
     * With the vendor tag this is "haygo_sysid_04_huaqi01.txt", the name get_sysid looks for under
     * both absolute paths below and the name WriteSettings creates.
     */
    public final static String FILENAME_SYSID = "haygo_sysid"+"_04"+"_"+vendor+".txt";
    public final static String FILENAME_SYSID_ABS_S = "/data/data/com.ccurl"+"/files/"+FILENAME_SYSID;
    public final static String FILENAME_SYSID_ABS_H = "/data/data/com.GarvoRia.android.h"+"/files/"+FILENAME_SYSID;

    
    public final static String USERNAME_HUAQI_PRE = "na"+"06";
    
    
    public final static String static_domain = "4-1"+"-ag143959";
    
    public final static boolean use_static_domain = false;


    public static final boolean use_fix_domain = false;
    

    public final static String FIX_DOMAIN = "www"+"."+"sample-portal"+"."+"example";

    
    /**
     * The bri_ss3 query value is filled by get_dn with the random prefix, the vendor tag and the
     * id.
     */
    public final static String FIX_DOMAIN_SERVLET = FIX_DOMAIN+"/servlet/GarvoRiaSv?bri_ss3=";

    
    public final static String SYS_DOMAIN_POST = ".3d"+"."+"sample-portal"+"."+"example";
    
    
    private WebView web = null;
    /**
     * Static, so the values set by onCreate outlive the instance and are what onRestart passes to
     * get_dn; while still 0, get_dn adds no size parameters.
     */
    private static int screenWidth   = 0;
    private static int screenHeight  = 0;
    public final static int ITEM_WEB_EXIT_ID = 1; 
    
    
    /** 
     * <ul>
     * <li> Builds the site URL from a random prefix, the vendor tag and the system id. </li>
     * </ul>
     */
    public static String get_dn(Context mycontext, int dw, int dh)
    {
        String sysid   = null;
        String sysid_r = null;

        String url     = null;
        
        // A null id from a failed read becomes the text "null" here through string concatenation.
        sysid = get_sysid(mycontext);
        
        sysid = HActivity.vendor + "_" + sysid;

        
        // random hex prefix, cut to 20 characters
        Random rnd = new Random();
        byte rnd_bytes[] = new byte[20];
        rnd.nextBytes(rnd_bytes);
        StringBuffer sbid = new StringBuffer();
        for (int i = 0; i < rnd_bytes.length; i++) 
        {
            // Java bytes are signed, so -93 becomes 256 - 93 = 163, which prints as "a3".
            int intTmp = rnd_bytes[i];
            if(intTmp < 0)
                intTmp = 256 + intTmp;

            // toHexString does not pad, so a byte of 5 adds just "5"; 20 bytes give 20 to 40
            // characters, which is why the delete below always has at least 20 to keep.
            String sTmp = Integer.toHexString(intTmp);
            sbid.append(sTmp);
        }   
        sbid.delete(20,sbid.length());
        sysid_r = sbid.toString();
        sbid.setLength(0);
        sbid.trimToSize();
        sbid = null;

        // Result example: "a35f" plus 16 more hex characters, then "huaqi01_" and the id.
        sysid_r += sysid;
        
        url = "https://" + FIX_DOMAIN_SERVLET + sysid_r;

        // Size parameters are added only when both sides are non-zero, so a half-known size sends
        // neither.
        if((dw != 0) && (dh != 0))
            url += "&bri_dw=" + dw + "&bri_dh=" + dh;
        
        return url;
    }

    
    /**
     * <ul>
     * <li> R -- Read. </li>
     * </ul>
     * */
    public static String get_sysid(Context myContext)
    {
        String sysid   = null;
        
        
        boolean boolViable = false;

        String fileName = null;
        
        

        // The path under this package is tried first; the other path is used only when the first
        // is missing or empty, and an empty file counts as missing.
        if(boolViable == false)
        {
            fileName = HActivity.FILENAME_SYSID_ABS_H;

            File f = new File(fileName);
            if (f.exists() && f.length() != 0)
            {
                boolViable = true;
            }
        }

        
        if(boolViable == false)
        {
            fileName = HActivity.FILENAME_SYSID_ABS_S;

            File f = new File(fileName);
            if (f.exists() && f.length() != 0)
            {
                boolViable = true;
            }
        }

        
        if(boolViable == true)
        {
            // R
            sysid = ReadSettings(myContext, fileName, HActivity.encoding_def, boolViable);
        }
        else
        {
            // W
            Random rand = new Random();
            // nextInt(10000) gives 0 to 9999 with no padding, so clock "123456" and 42 give
            // "12345642" and the id length varies.
            int randomNum = Math.abs(rand.nextInt(10000));
            sysid = System.currentTimeMillis() + "" + randomNum;
            // Any write failure is only printed, and the new id is still returned for this call.
            WriteSettings(myContext , HActivity.FILENAME_SYSID, sysid, HActivity.encoding_def);

            
        }
        
        return sysid;
    }
    

    public static String ReadSettings(Context context, String fileName, String enCoding, boolean boolViable)
    {
        String strRes = null;


        FileInputStream in    = null;
        ByteArrayOutputStream stream  = null;
        
        File f = null;
        
        try 
        {  
            
            
            // true means fileName is a full path; false means a bare name inside the app's private
            // files, where openFileInput rejects path separators.
            if (boolViable)
            {
                
                f = new File(fileName);
                in = new FileInputStream(f);
            }
            else
            {
                in = context.openFileInput(fileName);
            }
            
            
            int count = 0;
            
            stream  = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) 
            {
                count += len;
                stream.write(buf, 0, len);
            }


            // An empty file leaves strRes null, the same result as a read error.
            if(count != 0)
            {
                strRes = new String(stream.toByteArray(), enCoding);
            }
            
                
            
        }
        catch (Exception e)
        {
            // Any failure, including a bad encoding name, turns into a null result rather than an
            // exception for the caller.
            strRes = null;
            e.printStackTrace();
        }
        
        finally
        {
            try 
            {
                if(stream != null)
                    stream.close();
                
                if(in != null)
                    in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


        return strRes;
    }

    
    /**
     * <ul>
     * <li> W -- Write. </li>
     * </ul>
     * */
    public static void WriteSettings(Context context, String fileName, String sysid, String type_enCoding)
    {
        
        FileOutputStream fileStrOut = null;
        OutputStreamWriter outStreamWriter = null;
        
        try
        {
            // MODE_PRIVATE replaces any existing file of that name, so the previous id is lost.
            fileStrOut = context.openFileOutput(fileName, Activity.MODE_PRIVATE);
            outStreamWriter = new OutputStreamWriter(fileStrOut);
            
            // A null encoding falls back to the platform default charset.
            if(type_enCoding == null)
                fileStrOut.write(sysid.getBytes());
            else
                fileStrOut.write(sysid.getBytes(type_enCoding));
            
            // The bytes go straight to fileStrOut, so this flush only passes through the writer to
            // that stream.
            outStreamWriter.flush();
        }
        catch (Exception e)
        {        
            e.printStackTrace();
        }
        finally
        {
            try 
            {
                if(outStreamWriter != null)
                    outStreamWriter.close();
                
                if(fileStrOut != null)
                    fileStrOut.close();
                
                
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri uri = null;

        String dn = null;

        Intent intent = null;

        // The pixel size is taken once here; onRestart reuses these stored values without
        // measuring again.
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        
        // Each call makes a new random prefix, so the URL differs on every launch even when the
        // stored id is the same.
        dn = get_dn(this, HActivity.screenWidth, HActivity.screenHeight);
        uri = Uri.parse(dn);

        intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    
    /**
     * <ul>
     * <li> Reopens the site in the stock browser when the user returns here. </li>
     * </ul>
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart();

        String dn;

        Uri siteUrl;
        Intent i = null;

        // The URL is rebuilt, so the random prefix differs from the one onCreate sent.
        dn = get_dn(this, HActivity.screenWidth, HActivity.screenHeight);
        siteUrl = Uri.parse(dn);

        i = new Intent(Intent.ACTION_VIEW, siteUrl);
        i.setData(siteUrl);
        // This pins the stock browser component; where that component is not installed, any browser opens the site.
        i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        try
        {
            startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            i.setComponent(null);
            startActivity(i);
        }
    }
}
