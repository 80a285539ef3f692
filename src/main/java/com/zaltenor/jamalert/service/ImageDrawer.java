/*
 * Draws pictures, numbered asset icons, drawable icons, rectangles, circles and lines onto the
 * overlay canvas held by JamalertServiceMainActivity. Callers first run a parse or load method on
 * a space-separated command string, which fills this instance's position, size, color and bitmap
 * fields. They then call the matching draw method, which reads those fields. Filled shapes and
 * lines use one static Paint shared by all instances, so its color and style are whatever the last
 * call set. Draws that use a bitmap recycle it afterwards, so each load serves one draw.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.zaltenor.jamalert.service.logging.TerminalSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("FieldCanBeLocal")
public final class ImageDrawer {
    /**
     * Bound once at class load to the activity's fill paint, so every setColor or setStyle here
     * changes that same object.
     */
    private static Paint sharedPaint = JamalertServiceMainActivity.fillPaint;
    /**
     * Load errors are reported back through this terminal session as text lines.
     */
    private TerminalSession reporter;
    /**
     * Only drawRect uses this paint, unchanged, so its color and style come from the activity's
     * clear paint.
     */
    private Paint paint;
    private Context context;
    /**
     * When nonzero, loadImageResource first tries a drawable whose name has a _flat suffix.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int useFlatIcons;
    /**
     * Set by a load method, then recycled after the draw that uses it.
     */
    private Bitmap bitmap;
    private int x;
    private int y;
    /**
     * A width or height of zero is derived from the bitmap's aspect ratio at draw time.
     */
    private int width;
    private int height;
    private int radius;
    /**
     * Only "circle" changes how drawShape behaves, and drawShape resets it after drawing. Any
     * other value means rectangle.
     */
    private String shape;
    private int color;
    /**
     * Only drawBitmapAlpha applies it.
     */
    private int alpha; // image alpha, 255 = opaque

    //constructor
    public ImageDrawer() {
        // Reads the activity's static state once, so a later reassignment of those statics is not
        // seen by this instance.
        this.reporter = JamalertServiceMainActivity.terminal;
        this.paint = JamalertServiceMainActivity.clearPaint;
        this.context = JamalertServiceMainActivity.appContext;
        this.useFlatIcons = JamalertServiceMainActivity.designPref;
        this.bitmap = null;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.shape = "";
        this.color = 0;
    }
    /**
     * Sets the shared paint to fill, a 2 px stroke and antialiasing, then draws straight onto the
     * overlay. Always returns true.
     */
    public static boolean drawLine(float x1, float y1, float x2, float y2, int color) {
        // drawLine (startX, startY, stopX, stopY, color)

       ImageDrawer.sharedPaint.setColor(color);
        ImageDrawer.sharedPaint.setStyle(Paint.Style.FILL);
        ImageDrawer.sharedPaint.setStrokeWidth(2);
        ImageDrawer.sharedPaint.setAntiAlias(true);
        JamalertServiceMainActivity.overlayCanvas.drawLine(x1, y1, x2, y2, ImageDrawer.sharedPaint);
        return true;
    }

    // color names, or color in hex format from a string
    private static int parseColor(String sc) {
        // Names must match exactly, in upper case. Anything else, such as "#FF0000" or
        // "#80FF0000", goes to Color.parseColor, which throws on a string it cannot parse.
        int color = Color.BLACK;

        if (sc.equals("BLACK"))
            color = Color.BLACK;
        else if (sc.equals("BLUE"))
            color = Color.BLUE;
        else if (sc.equals("CYAN"))
            color = Color.CYAN;
        else if (sc.equals("DKGRAY"))
            color = Color.DKGRAY;
        else if (sc.equals("GRAY"))
            color = Color.GRAY;
        else if (sc.equals("GREEN"))
            color = Color.GREEN;
        else if (sc.equals("LTGRAY"))
            color = Color.LTGRAY;
        else if (sc.equals("MAGENTA"))
            color = Color.MAGENTA;
        else if (sc.equals("RED"))
            color = Color.RED;
        else if (sc.equals("WHITE"))
            color = Color.WHITE;
        else if (sc.equals("YELLOW"))
            color = Color.YELLOW;
        else if (sc.equals("TRANSPARENT"))
            color = Color.TRANSPARENT;
        else
            color = Color.parseColor(sc);

        return color;
    }

    /**
     * Decodes a bitmap from the app's assets. A missing file ends in the caught IOException, and a
     * file that does not decode also leaves null.
     */
    private Bitmap loadAsset(String file) {
        Bitmap bitmap = null;
        AssetManager assets = context.getAssets();

        try {
            InputStream stream = assets.open(file);
            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            }
        } catch (IOException e) {
            // missing asset: returns null
        }
        return bitmap;
    }

    /**
     * Nulls the field only when the bitmap was not yet recycled. An already recycled bitmap stays
     * referenced.
     */
    private void recycleBitmap() {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Unlike the other draw methods, this one checks for a missing bitmap and returns false
     * instead of drawing.
     */
    public final Boolean drawBitmap() {
        Boolean drawn = false;
        if  (bitmap == null) {
            Log.e("Jamalert","drawpict bitmap null");
            return false;
        }
        else {
            // Example: a 200x100 bitmap with width 0 and height 50 gives width 50*200/100 = 100.
            // If both are zero, the target rectangle is empty.
            int ow=bitmap.getWidth(); int oh=bitmap.getHeight();

            //scaling width/height
            if (width == 0)
                width = (height * ow) / oh;
            else if (height == 0)
                height = (width * oh) / ow;

            // A null paint draws the bitmap unfiltered, so the color parsed in loadPicture is not
            // applied here.
            Rect src = new Rect(0,0,ow,oh); Rect dst = new Rect(x,y,x+width,y+height);
            JamalertServiceMainActivity.overlayCanvas.drawBitmap(bitmap,src,dst,null);
            recycleBitmap();
            drawn=true;
        }
        return drawn;
    }

    /**
     * Command format is path x y [width [height [color]]]. A %20 in the path stands for a space,
     * since fields are split on spaces. A path that does not start with / is taken under the
     * public Pictures directory. Example: "cam%20shots/a.jpg 10 20 64" loads Pictures/cam
     * shots/a.jpg at (10,20), 64 wide, with the height derived.
     */
    public final boolean loadPicture(final String file) {
        File img;
        String[] fields = file.split(" ");
        String path = fields[0];
        if (path.contains("%20")) path=path.replaceAll("%20"," ");
        if (path.charAt(0) != '/') { // relative ?
            String filename = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES).getAbsolutePath();
            Log.d("Jamalert", " DIRECTORY_PICTURES=" + filename);
            filename += "/"+path;
            img  =new File(filename);
        } else {
            img = new File(path);
        }

        // A missing file and a failed decode both report NoPictureFound over the terminal and
        // return false, before x and y are touched.
        if (img.exists()) {
            Log.d("Jamalert", " FOUND  "+path);
            this.bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
        } else { Log.d("Jamalert", ">>>NOT FOUND! : "+path); this.bitmap = null;  reporter.sendLine("ERROR: NoPictureFound "+path+"\n");
            return false;
        }

        if  (this.bitmap == null) { // may happen if memory allocation failed
            reporter.sendLine("ERROR : NoPictureFound "+fields[0]+"\n" );
            return false;
        }
        // A field that is not a number throws NumberFormatException to the caller.
        x=Integer.parseInt(fields[1]);
        y=Integer.parseInt(fields[2]);

        // Fields left out keep the values from this instance's earlier commands, because they are
        // not reset here.
        if (fields.length>3) {
            width = Integer.parseInt(fields[3]);
            if (fields.length>4) {
                height = Integer.parseInt(fields[4]);
                if (fields.length>5) {
                    color = parseColor(fields[5]);
                }
            }
        }
        //do not recycle yet, wait others drawings
        return true;
    }

    /**
     * Scales the same way as drawBitmap but applies alpha through its own Paint. It expects a
     * bitmap from a prior load.
     */
    public final Boolean drawBitmapAlpha() {
       int ow=bitmap.getWidth(); int oh=bitmap.getHeight();

        //scaling width/height
        if (width == 0)
            width = (height * ow) / oh;
        else if (height == 0)
            height = (width * oh) / ow;

        // Zero, negative or over-255 values become fully opaque. For example, 0 becomes 255, while
        // 128 stays half transparent.
        if ((alpha > 255) || (alpha <= 0))
            alpha=255;
        // A fresh Paint keeps the alpha local instead of changing the shared paint.
        Paint paint = new Paint();
        paint.setAlpha(alpha);

        Rect src = new Rect(0,0,ow,oh); Rect dst = new Rect(x,y,x+width,y+height);
        JamalertServiceMainActivity.overlayCanvas.drawBitmap(bitmap,src,dst,paint);

        recycleBitmap();
        return true;
    }


    // ------------ SHAPES --------------
    // circle X Y radius color
    // otherwise rectangle: X Y Width Height Color
    public final boolean parseShape(final String file) {
        // Example: "circle 50 60 10 RED" gives centre (50,60), radius 10, red. "5 5 40 20 #00FF00"
        // gives a 40x20 green rectangle at (5,5). Fewer than five fields throws
        // ArrayIndexOutOfBoundsException.
        String[] fields = file.split(" ");
        if (fields[0].equals("circle")) {
            shape="circle";
            x = Integer.parseInt(fields[1]);
            y = Integer.parseInt(fields[2]);
            radius = Integer.parseInt(fields[3]);
            color = parseColor(fields[4]);
        } else { // by default rect
            x = Integer.parseInt(fields[0]);
            y = Integer.parseInt(fields[1]);
            width = Integer.parseInt(fields[2]);
            height = Integer.parseInt(fields[3]); // supposed to be always sent
            color = parseColor(fields[4]);
        }
        return true;
    }

    // rectangle with the default paint
    public final Boolean drawRect() {
        // The bitmap size is read only to fill in a zero width or height, so a bitmap must be
        // loaded first. It is recycled afterwards.
        int ow=bitmap.getWidth(); int oh=bitmap.getHeight();

        //scaling width/height
        if (width == 0)
            width = (ow * height) / oh;
        else if (height == 0)
            height = (oh * width) / ow;
        JamalertServiceMainActivity.overlayCanvas.drawRect(x,y,x+width,y+height,paint);
        recycleBitmap();
        return true;
    }

    // ---------------- IMAGES ---------------
    // set values for x,y, width, height
    public final boolean loadImageResource(final String file) {
        // Command format is icon x y [width [height [color [alpha]]]]. Alpha is reset to 255
        // below, so a command without the seventh field draws opaque.
        String[] fields = file.split(" ");
        String ficon = fields[0];

        // if starts with a digit, then it's a zwave image
        char c = ficon.charAt(0);
        // A leading digit selects the numbered icon asset folder. Any other first character means
        // a drawable resource looked up by name.
        boolean isDigit = (c >= '0' && c <= '9');
        if (isDigit) {
            if (!ficon.contains(".png"))  ficon+=".png"; // example 006 in Z-wave icon folder
            bitmap = loadAsset("zwaveimages/"+ficon);
            if (bitmap==null) {
                // For a four-part name, "12.3.4.png" tries "12.3.png", then "12.png", then
                // 000.png. A name with any other number of parts fails at once.
                String[] nameParts = ficon.split("\\.");
                if (nameParts.length==4) {
                    ficon= nameParts[0]+"."+nameParts[1]+"."+nameParts[3];
                    bitmap = loadAsset("zwaveimages/"+ficon);
                    if (bitmap==null) {
                        ficon = nameParts[0]+"."+nameParts[3];
                        Log.d("Jamalert", ">>>setInfoAPK try file name !:" + ficon );
                        bitmap = loadAsset("zwaveimages/"+ficon);
                        if (bitmap==null) {
                            bitmap = loadAsset("zwaveimages/"+"000.png");
                            if (bitmap==null) {
                            Log.e("Jamalert", ">>>setInfoAPK non found file :" + "zwaveimages/000.png");
                            return false; // nothing found
                        }}}
                } else {
                    return false;
                }
            }
        } else  {  // otherwise it's an android app image
            int resId = 0;
            // With flat icons on, "door" tries door_flat and then door. getIdentifier returns 0
            // when a name is not found.
            if (useFlatIcons!=0) {
                String flatFicon = ficon + "_flat";
                resId = context.getResources().getIdentifier(flatFicon, "drawable", context.getPackageName());
            }
            if (resId==0) {
                resId = context.getResources().getIdentifier(ficon, "drawable", context.getPackageName());
            }
            // An unknown resource name returns false before x and y are parsed.
            if (resId == 0) return false;
            bitmap = BitmapFactory.decodeResource(context.getResources(),resId);
        }

        x=Integer.parseInt(fields[1]);
        y=Integer.parseInt(fields[2]);
        alpha=255;
        // Width, height and color keep their earlier values when omitted, but alpha does not.
        if (fields.length>3) { // scaling
            width = Integer.parseInt(fields[3]);
            if (fields.length>4) {
                height = Integer.parseInt(fields[4]);
                if (fields.length>5) {
                    color = ImageDrawer.parseColor(fields[5]);
                    if (fields.length>6) {
                        alpha = Integer.parseInt(fields[6]);
                    }
                }
            }
        }
        return true;
    }

    // fillrect
    public final Boolean drawFilledRect() {
        // Fills with the color from the last parse or load. The bitmap only supplies the aspect
        // ratio for a zero dimension and is recycled afterwards.
        int ow=bitmap.getWidth(); int oh=bitmap.getHeight();

        //scaling width/height
        if (width == 0)
            width = (height * ow) / oh;
        else if (height == 0)
            height = (oh * width) / ow;

        sharedPaint.setColor(color);
        sharedPaint.setStyle(Paint.Style.FILL);
        JamalertServiceMainActivity.overlayCanvas.drawRect(x,y,x+width,y+height,sharedPaint);
        recycleBitmap();
        return true;
    }

    // fillrect/circle
    public final boolean drawShape() {
        // Pairs with parseShape and needs no bitmap. After a circle, shape is reset, so the next
        // call draws a rectangle unless parseShape runs again.
        sharedPaint.setColor(color);
        sharedPaint.setStyle(Paint.Style.FILL);
        if (shape.equals("circle")) {
            shape = "";
            JamalertServiceMainActivity.overlayCanvas.drawCircle(x,y,radius,sharedPaint);
            Log.e("circle","ok"+x+y+radius);
        } else {
            JamalertServiceMainActivity.overlayCanvas.drawRect(x,y,x+width,y+height,sharedPaint);
            Log.e("square","ok");
        }
        return true;
    }

}
