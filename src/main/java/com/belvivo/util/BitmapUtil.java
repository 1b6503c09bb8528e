/*
 * Static helpers that decode, resize, crop, mask, tint, blur and rotate Android bitmaps, write
 * JPEG thumbnails beside source files, and build pressed/unpressed state drawables and color
 * lists. The file-based resizers first read only the image bounds, then decode with an integer
 * inSampleSize, and finish with createScaledBitmap to the exact computed size; the thumbnail
 * writers are built on these resizers. The masking helpers share one pattern: paint a shape onto a
 * fresh transparent ARGB_8888 canvas, switch the paint to SRC_IN, then draw the source so only
 * pixels inside the shape remain. Many methods swallow exceptions and return null, so callers must
 * null-check the results. There are no fields; getRoundedCornerBitmap and getRotatedBitmap recycle
 * the bitmap passed in, so the caller must keep only the returned one.
 */
package com.belvivo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

	/**
	 * Scales the image so it covers width×height, using the larger of the two axis ratios, then
	 * crops a width×height window whose position follows gravity; a gravity outside 1–9 just
	 * stretches the image to width×height. Example: a 400×200 file to 100×100 gives ratios 0.25
	 * and 0.5, so it scales to 200×100; the horizontal overflow of 100 is the larger one, and
	 * gravity 5 crops from dx=50. Any failure, including a decode error, returns null.
	 */
	public static Bitmap getResizeToBitmap(File file , int width , int height , int gravity) {
		// gravity 1 左上 2 中上 3 右上 4 左中 5 中 6 右中 7 左下 8 中下 9 右下
		Bitmap resize = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated; a file that cannot be decoded leaves them at -1, which the next line
			// turns into null.
			BitmapFactory.decodeFile(file.getPath(), options);
			if ( options.outWidth == -1 || options.outHeight == -1 ) return null;
			if ( gravity >= 1 && gravity <= 9 ) {
				int nw = width;
				int nh = height;
				float new_ratio = (float)nw / (float)options.outWidth;
				float old_ratio = (float)nh / (float)options.outHeight;
				// Keeps whichever ratio is larger, so both scaled sides reach at least the target;
				// when the ratios are equal, old_ratio is used, which is the same value.
				if ( !( new_ratio > old_ratio ) ) new_ratio = old_ratio;
				int fw = (int)((float)options.outWidth * new_ratio);
				int fh = (int)((float)options.outHeight * new_ratio);
				// This decode has no inSampleSize, so the whole image is loaded at full resolution
				// before scaling.
				Bitmap temp = BitmapFactory.decodeFile( file.getPath() );

				Bitmap temp_bitmap = Bitmap.createScaledBitmap( temp , fw , fh , true);
				int dx = 0;
				int dy = 0;
				// Only the axis with the larger overflow is offset, because cover scaling makes
				// the other axis match the target. Gravities 1, 4 and 7 (left) and 1, 2 and 3
				// (top) fall through the switches and keep an offset of 0.
				if ( temp_bitmap.getWidth() - width < temp_bitmap.getHeight() - height ) {
					switch ( gravity ) {
					case 4 : case 5 : case 6 : dy = ( temp_bitmap.getHeight() - height ) / 2; break;
					case 7 : case 8 : case 9 : dy = temp_bitmap.getHeight() - height; break;
					}
				} else {
					switch ( gravity ) {
					case 2 : case 5 : case 8 : dx = ( temp_bitmap.getWidth() - width ) / 2; break;
					case 3 : case 6 : case 9 : dx = temp_bitmap.getWidth() - width; break;
					}
				}
				// createBitmap throws if dx+width or dy+height goes past the scaled bitmap; the
				// catch below turns that into null.
				resize = Bitmap.createBitmap( temp_bitmap , dx , dy , width , height );
			} else {
				Bitmap temp = BitmapFactory.decodeFile( file.getPath() );
				resize = Bitmap.createScaledBitmap( temp , width , height , true );
			}
		} catch ( Exception e ) { }
		return resize;
	}

	/**
	 * Produces exactly width×height without keeping the aspect ratio. The sample size is the
	 * longer source side divided by the longer target side: a 4000×3000 file to 800×600 gives
	 * 4000/800 = 5. BitmapFactory rounds a sample size that is not a power of two down to one, so
	 * this decodes at about 1000×750 before the final scale.
	 */
	public static Bitmap getResizeToBitmap(File file , int width , int height) {
		Bitmap resize = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if ( options.outWidth == -1 || options.outHeight == -1 ) return null;
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			int ChoiceWidth = width;
			int ChoiceHeight = height;
			int sampleSize = ( outHeight > outWidth ) ? outHeight : outWidth;
			int choice_sampleSize = ( ChoiceHeight > ChoiceWidth ) ? ChoiceHeight : ChoiceWidth;
			// A fresh Options object clears inJustDecodeBounds, so the second decode returns
			// pixels; a quotient of 0 or 1 decodes at full size.
			options = new BitmapFactory.Options();
			options.inSampleSize = ( sampleSize / choice_sampleSize );
			resize = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.getPath(), options), ChoiceWidth, ChoiceHeight, true);
		} catch (Throwable e) { }
		return resize;
	}

	/**
	 * Fits the image inside a specify_size square while keeping its ratio, and never enlarges it.
	 * Examples at 1000: 3000×2000 becomes 1000×666. 2000×3000 first becomes 1000×1500, then the
	 * height step gives 666×1000. A 500×400 file stays 500×400.
	 */
	public static Bitmap getResizeToBitmap(File file, int specify_size) {
		Bitmap resize = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if ( options.outWidth == -1 || options.outHeight == -1 ) return null;
			int sampleSize;
			int ChoiceWidth;
			int ChoiceHeight;
			if ( options.outWidth > specify_size ) {
				double DoubleSpecifySize = (double) specify_size;
				double DoubleOutWidth = (double) options.outWidth;
				double sizePersent = DoubleSpecifySize / DoubleOutWidth;
				ChoiceWidth = specify_size;
				DoubleOutWidth = (double) options.outHeight;
				DoubleOutWidth *= sizePersent;
				ChoiceHeight = (int) DoubleOutWidth;
			} else {
				ChoiceWidth = options.outWidth;
				ChoiceHeight = options.outHeight;
			}
			// Recomputes both sides from the original dimensions rather than from the first step,
			// so the result is the same as scaling by height alone.
			if ( ChoiceHeight > specify_size ) {
				double DoubleChoiceHeight = (double) specify_size;
				double DoubleOutHeight = (double) options.outHeight;
				double sizePersent = DoubleChoiceHeight / DoubleOutHeight;
				ChoiceHeight = specify_size;
				DoubleOutHeight = (double) options.outWidth;
				DoubleOutHeight *= sizePersent;
				ChoiceWidth = (int) DoubleOutHeight;
			}
			// The sample size uses the longer source side, for example 3000/1000 = 3 in the cases
			// above. Because the quotient is rounded down, the decoded bitmap stays at least as
			// large as the target before createScaledBitmap.
			sampleSize = ( options.outHeight > options.outWidth ) ? options.outHeight : options.outWidth;
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize / specify_size;
			resize = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file .getPath(), options), ChoiceWidth, ChoiceHeight, true);
		} catch (Throwable e) { }
		return resize;
	}

	/**
	 * Same fit-in-a-square rule as the File overload, applied to a bitmap already in memory, so
	 * there is no sampling step; a null bitmap ends in the catch and returns null.
	 */
	public static Bitmap getResizeToBitmap(Bitmap bitmap , int specify_size) {
		Bitmap resize = null;
		int ChoiceWidth;
		int ChoiceHeight;
		try {
			int outWidth = bitmap.getWidth();
			int outHeight = bitmap.getHeight();
			if ( outWidth == -1 || outHeight == -1 ) return null;
			if ( outWidth > specify_size ) {
				double DoubleSpecifySize = (double) specify_size;
				double DoubleOutWidth = (double) outWidth;
				double sizePersent = DoubleSpecifySize / DoubleOutWidth;
				ChoiceWidth = specify_size;
				DoubleOutWidth = (double) outHeight;
				DoubleOutWidth *= sizePersent;
				ChoiceHeight = (int) DoubleOutWidth;
			} else {
				ChoiceWidth = outWidth;
				ChoiceHeight = outHeight;
			}
			if ( ChoiceHeight > specify_size ) {
				double DoubleChoiceHeight = (double) specify_size;
				double DoubleOutHeight = (double) outHeight;
				double sizePersent = DoubleChoiceHeight / DoubleOutHeight;
				ChoiceHeight = specify_size;
				DoubleOutHeight = (double) outWidth;
				DoubleOutHeight *= sizePersent;
				ChoiceWidth = (int) DoubleOutHeight;
			}
			resize = Bitmap.createScaledBitmap(bitmap, ChoiceWidth, ChoiceHeight, true);
		} catch (Throwable e) { }
		return resize;
	}

	/**
	 * Scales to exactly specify_size wide, enlarging or shrinking, with the height following the
	 * ratio. For example, 1200×800 at 600 gives 600×400, decoded with sample size 1200/600 = 2.
	 */
	public static Bitmap getResizeToBitmapWidth(File file, int specify_size) {
		Bitmap resize = null;
		int ChoiceWidth;
		int ChoiceHeight;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if ( options.outWidth == -1 || options.outHeight == -1 ) return null;

			if ( options.outWidth != specify_size ) {
				double DoubleSpecifySize = (double) specify_size;
				double DoubleOutWidth = (double) options.outWidth;
				double sizePersent = DoubleSpecifySize / DoubleOutWidth;
				ChoiceWidth = specify_size;
				DoubleOutWidth = (double) options.outHeight;
				DoubleOutWidth *= sizePersent;
				ChoiceHeight = (int) DoubleOutWidth;
			} else {
				ChoiceWidth = options.outWidth;
				ChoiceHeight = options.outHeight;
			}

			int sampleSize = options.outWidth;
			int choice_sampleSize = specify_size;
			options = new BitmapFactory.Options();
			// When specify_size exceeds the width, the quotient is 0 and the file decodes at
			// full resolution.
			options.inSampleSize = sampleSize / choice_sampleSize;
			resize = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(	file.getPath(), options), ChoiceWidth, ChoiceHeight, true);
		} catch (Throwable e) { }
		return resize;
	}

	/**
	 * Works like the File overload, but on a bitmap in memory. The requested width is first
	 * clamped to 4096, and in the scaling branch a height above 4096 shrinks both sides. Example:
	 * a 1000×5000 bitmap at width 2000 would become 2000×10000, so the factor 4096/10000 gives
	 * 819×4096. A bitmap whose width already equals the clamped size keeps its own dimensions, and
	 * its height is not capped.
	 */
	public static Bitmap getResizeToBitmapWidth(Bitmap bitmap, int specify_size) {
		Bitmap resize = null;
		int ChoiceWidth;
		int ChoiceHeight;
		if(specify_size>4096) specify_size = 4096;
		try {
			int outWidth = bitmap.getWidth();
			int outHeight = bitmap.getHeight();
			if ( outWidth == -1 || outHeight == -1 ) return null;

			if ( outWidth != specify_size ) {
				double DoubleSpecifySize = (double) specify_size;
				double DoubleOutWidth = (double) outWidth;
				double sizePersent = DoubleSpecifySize / DoubleOutWidth;
				ChoiceWidth = specify_size;
				DoubleOutWidth = (double) outHeight;
				DoubleOutWidth *= sizePersent;
				ChoiceHeight = (int) DoubleOutWidth;
				
				// keep the height within 4096 while preserving the aspect ratio
				if(ChoiceHeight>4096){
					double DoubleOutHeight = (double) ChoiceHeight;
					// Dividing 4096 by the double height gives a floating-point factor. It is
					// applied to the requested width, not the source width, so the scaled result
					// keeps its ratio.
					DoubleOutHeight = 4096/DoubleOutHeight;
					ChoiceWidth = (int) (DoubleSpecifySize*DoubleOutHeight);
					ChoiceHeight = 4096;
				}
			} else {
				ChoiceWidth = outWidth;
				ChoiceHeight = outHeight;
			}

			int sampleSize = (outHeight > outWidth) ? outHeight : outWidth;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize / specify_size;
			resize = Bitmap.createScaledBitmap(bitmap, ChoiceWidth, ChoiceHeight, true);
		} catch (Throwable e) {	}
		return resize;
	}

	/**
	 * Shrinks only when the image is taller than specify_size, fitting the height to it with the
	 * width following the ratio; a shorter image keeps its size. The sample size is the source
	 * height over specify_size, for example 3000/1000 = 3.
	 */
	public static Bitmap getResizeToBitmapHeight(File file, int specify_size) {
		Bitmap resize = null;
		int ChoiceWidth;
		int ChoiceHeight;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			if ( options.outWidth == -1 || options.outHeight == -1 ) return null;
 
			if ( options.outHeight > specify_size ) {
				double DoubleSpecifySize = (double) specify_size;
				double DoubleOutHeight = (double) options.outHeight;
				double sizePersent = DoubleSpecifySize / DoubleOutHeight;
				ChoiceHeight = specify_size;
				DoubleOutHeight = (double) options.outWidth;
				DoubleOutHeight *= sizePersent;
				ChoiceWidth = (int) DoubleOutHeight;
			} else {
				ChoiceWidth = options.outWidth;
				ChoiceHeight = options.outHeight;
			}

			int sampleSize = options.outHeight;
			int choice_sampleSize = specify_size;
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize / choice_sampleSize;
			resize = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file .getPath(), options), ChoiceWidth, ChoiceHeight, true);
		} catch (Throwable e) { }
		return resize;
	}

	/**
	 * Decodes the whole file without sampling and hands it to the Bitmap overload; if the decode
	 * returns null, that overload fails inside its catch and null comes back.
	 */
	public static Bitmap getResizeToBitmapFix(File file, int specify_size) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			bitmap = getResizeToBitmapFix( bitmap , specify_size );
		} catch ( Throwable e ) { }

		return bitmap;
	}

	/**
	 * Has two regimes. When both sides are smaller than specify_size, the bitmap is enlarged until
	 * its shorter side equals it: 100×50 at 200 first becomes 200×100, then the height step gives
	 * 400×200. Otherwise it is shrunk to fit inside a specify_size square, the same rule as
	 * getResizeToBitmap(Bitmap, int).
	 */
	public static Bitmap getResizeToBitmapFix(Bitmap bitmap , int specify_size) {
		Bitmap resize = null;
		int outWidth;
		int outHeight;
		int ChoiceWidth;
		int ChoiceHeight;
		try {
			outWidth = bitmap.getWidth();
			outHeight = bitmap.getHeight();

			if ( outWidth == -1 || outHeight == -1 ) return null;
			double DoubleSpecifySize;
			double DoubleOutWidth;
			double sizePersent;
			double DoubleOutHeight;
			// The comparisons are strict, so a side equal to specify_size sends the bitmap to the
			// shrink branch, where that side is left alone.
			if ( specify_size > outWidth && specify_size > outHeight ) {
				if ( outWidth < specify_size ) {
					DoubleSpecifySize = (double) specify_size;
					DoubleOutWidth = (double) outWidth;
					sizePersent = DoubleSpecifySize / DoubleOutWidth;
					ChoiceWidth = specify_size;
					DoubleOutWidth = (double) outHeight;
					DoubleOutWidth *= sizePersent;
					ChoiceHeight = (int) DoubleOutWidth;
				} else {
					ChoiceWidth = outWidth;
					ChoiceHeight = outHeight;
				}

				// Recomputes from the original sizes, so for a landscape bitmap the height lands
				// on specify_size and the width ends up larger. A portrait or square one already
				// has a height of at least specify_size after the width step and skips this.
				if ( ChoiceHeight < specify_size ) {
					sizePersent = specify_size;
					DoubleOutHeight = (double) outHeight;
					sizePersent = sizePersent / DoubleOutHeight;
					ChoiceHeight = specify_size;
					DoubleOutHeight = (double) outWidth;
					DoubleOutHeight *= sizePersent;
					ChoiceWidth = (int) DoubleOutHeight;
				}

			} else {
				if ( outWidth > specify_size ) {
					DoubleSpecifySize = (double) specify_size;
					DoubleOutWidth = (double) outWidth;
					sizePersent = DoubleSpecifySize / DoubleOutWidth;
					ChoiceWidth = specify_size;
					DoubleOutWidth = (double) outHeight;
					DoubleOutWidth *= sizePersent;
					ChoiceHeight = (int) DoubleOutWidth;
				} else {
					ChoiceWidth = outWidth;
					ChoiceHeight = outHeight;
				}

				if ( ChoiceHeight > specify_size ) {
					sizePersent = specify_size;
					DoubleOutHeight = (double) outHeight;
					sizePersent = sizePersent / DoubleOutHeight;
					ChoiceHeight = specify_size;
					DoubleOutHeight = (double) outWidth;
					DoubleOutHeight *= sizePersent;
					ChoiceWidth = (int) DoubleOutHeight;
				}
			}
			resize = Bitmap.createScaledBitmap( bitmap , ChoiceWidth , ChoiceHeight , true );
		} catch( Throwable e ) { }
		return resize;
	}

	/**
	 * Center-crops to a square whose side is the shorter dimension. For example, 300×200 crops
	 * from x = 150 − 100 = 50 to a 200×200 result; with odd sizes, integer division shifts the
	 * window by up to a pixel.
	 */
	public static Bitmap getSquareBitmap( Bitmap bitmap ) {
		Bitmap square = null;
		try {
			if ( bitmap.getWidth() >= bitmap.getHeight() ) {
				square = Bitmap.createBitmap( bitmap , bitmap.getWidth() / 2 - bitmap.getHeight() / 2 , 0 , bitmap.getHeight() , bitmap.getHeight() );
			} else {
				square = Bitmap.createBitmap( bitmap , 0 , bitmap.getHeight() / 2 - bitmap.getWidth() / 2 , bitmap.getWidth() , bitmap.getWidth() );
			}
		} catch ( Exception e ) { }
		return square;
	}
	
	/**
	 * Returns a blurred copy made with RenderScript's intrinsic blur, only when SDK_INT is above
	 * JELLY_BEAN; otherwise it returns null. effect is the blur radius; ScriptIntrinsicBlur
	 * accepts radii above 0 up to 25 and throws otherwise, which the catch turns into null.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getBitmapToBlur(Context context , Bitmap bitmap, int effect) {
		Bitmap bitmapBlur = null;
		try {
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
				// The blurred pixels are written into this mutable copy with the source's config,
				// so the source bitmap itself is not changed.
				Bitmap blurred = bitmap.copy(bitmap.getConfig(), true);

				final RenderScript rs = RenderScript.create(context);
		        final Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE,Allocation.USAGE_SCRIPT);
		        final Allocation output = Allocation.createTyped(rs, input.getType());
		        // U8_4 is a four-channel byte element, which matches ARGB_8888 bitmaps.
		        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		        script.setRadius(effect);
		        script.setInput(input);
		        script.forEach(output);
		        output.copyTo(blurred);
		        // The allocations, the script and the context hold native resources, so they are
		        // destroyed once the result has been copied out.
		        input.destroy();
		        output.destroy();
		        script.destroy();
		        rs.destroy();
		        bitmapBlur = blurred;
			}
		} catch (Exception e) { }
		return bitmapBlur;
	}

	/**
	 * Snapshots the view and blurs it. Because getBitmapToBlur returns null on older SDKs or on
	 * failure, this method then returns null rather than the unblurred snapshot.
	 */
	public static Bitmap getViewToBlueBitmap(Context context , View v, int effect) {
		Bitmap bitmap = null;
		try {
			bitmap = getViewToBitmap( v );
			if( bitmap != null ) bitmap = getBitmapToBlur(context , bitmap, effect );
		} catch ( Exception e ) { }
		return bitmap;
	}
	

	/**
	 * Copies the view's drawing cache into a separate bitmap before the cache is disabled again. A
	 * view with no drawing cache, for example one with zero size, gives a null cache, and the
	 * catch returns null.
	 */
	public static Bitmap getViewToBitmap( View v ) {
		Bitmap cropbitmap = null;
		try {
			v.setDrawingCacheEnabled(true);
			cropbitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);
		} catch (Exception e) { }
		return cropbitmap;
	}

	/**
	 * Passing the Resources lets the drawable use the display density; a null bitmap returns null
	 * without creating anything.
	 */
	public static Drawable bitmapToDrawable(Resources res , Bitmap bitmap) {
		Drawable drawable = null;
		if( bitmap != null ) {
			try {
				drawable = new BitmapDrawable( res , bitmap );
			} catch(Exception e) { }
		}
		return drawable;
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if( drawable != null ) {
	        try  {
	                // A drawable without an intrinsic size reports -1, so createBitmap throws and
	                // null is returned.
	                Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	                // canvasを作成
	                Canvas canvas = new Canvas(drawn);
	                // canvasの描画領域のサイズを設定
	                drawable.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
	                // canvasに描画
	                drawable.draw(canvas);
	                bitmap = drawn;
	        } catch(Exception e) { }
        }
        // BitmapにCanvasの内容が描画される
        return bitmap;
	}

	/**
	 * Draws an anti-aliased, filled rounded square of side w in color on a transparent bitmap. The
	 * corner radius is w/5 by integer division, for example 20 for w = 100.
	 */
	public static Bitmap getRoundRect( int w , int color) {
		Bitmap cropbitmap = Bitmap.createBitmap( w , w , Bitmap.Config.ARGB_8888 );
		Canvas cropbitmapcanvas = new Canvas( cropbitmap );
		Paint cropbitmappaint = new Paint( );
		cropbitmappaint.setAntiAlias( true );
		cropbitmappaint.setColor( color );
		cropbitmapcanvas.drawRoundRect( new RectF( 0 , 0 , w , w ) , w / 5 , w / 5 , cropbitmappaint );

		return cropbitmap;
	}

	/**
	 * Draws a filled, anti-aliased disc of diameter w centred in a transparent w×w bitmap; for odd
	 * w, the integer halves place the centre half a pixel off.
	 */
	public static Bitmap getCircleBitmap(int w,int color) {
		Bitmap cropbitmap = Bitmap.createBitmap( w , w , Bitmap.Config.ARGB_8888);
		Canvas cropbitmapcanvas = new Canvas( cropbitmap );
		Paint cropbitmappaint = new Paint( );
		cropbitmappaint.setAntiAlias( true );
		cropbitmappaint.setColor( color );
		cropbitmapcanvas.drawCircle( w / 2 , w / 2 , w / 2 , cropbitmappaint );
		
		return cropbitmap;
	}
	
	/**
	 * Draws the w-wide disc in color, then a concentric disc about strke_padding across in
	 * strke_color on top of it, so the second color covers the centre.
	 */
	public static Bitmap getCircleBitmap(int w,int color,int strke_padding,int strke_color) {
		Bitmap cropbitmap = Bitmap.createBitmap( w , w , Bitmap.Config.ARGB_8888);
		Canvas cropbitmapcanvas = new Canvas( cropbitmap );
		Paint cropbitmappaint = new Paint( );
		cropbitmappaint.setAntiAlias( true );
		cropbitmappaint.setColor( color );
		cropbitmapcanvas.drawCircle( w / 2 , w / 2 , w / 2 , cropbitmappaint );
		
		cropbitmappaint = new Paint( );
		cropbitmappaint.setAntiAlias( true );
		cropbitmappaint.setColor( strke_color );
		cropbitmapcanvas.drawCircle(  w / 2 , w / 2 ,strke_padding/2 , cropbitmappaint );
		
		return cropbitmap;
	}

	/**
	 * Crops the centred square whose side is the shorter dimension and masks it to a circle. For
	 * example, a 300×200 bitmap uses the source rectangle (50, 0, 250, 200), drawn into a 200×200
	 * result.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		try {
			Paint paint = new Paint();
			
			int w = bitmap.getWidth();
			if ( bitmap.getHeight() < w ) w = bitmap.getHeight(); 
			int ww = w / 2;

			Bitmap cropbitmap = Bitmap.createBitmap( w , w , Bitmap.Config.ARGB_8888 );
			Canvas cropbitmapcanvas = new Canvas( cropbitmap );
			Rect cropbitmaprect = new Rect(	( bitmap.getWidth() - w ) / 2 ,
					( bitmap.getHeight() - w ) / 2 ,
					w + ( ( bitmap.getWidth() - w ) / 2 ),
					w + ( ( bitmap.getHeight() - w ) / 2 ) );

			Rect rect = new Rect(0,0, w, w );

			paint.setAntiAlias(true);
			// Makes the canvas fully transparent, so pixels outside the circle stay empty after
			// SRC_IN.
			cropbitmapcanvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			cropbitmapcanvas.drawCircle(ww, ww, ww, paint);
			// With SRC_IN, the bitmap drawn next keeps only the pixels where the black circle
			// already sits, and takes the circle's coverage as its alpha, so the anti-aliased edge
			// carries over.
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			cropbitmapcanvas.drawBitmap(bitmap, cropbitmaprect, rect, paint);
			
			return cropbitmap;
		} catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Uses the same mask-then-SRC_IN pattern as getCircleBitmap(Bitmap), but with a rounded
	 * rectangle over the whole bitmap whose corner radii are fixed fractions of the width and
	 * height.
	 */
	public static Bitmap getSrc_inBitmap(Bitmap bitmap) {
		try {
			Paint paint = new Paint();
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			Bitmap cropbitmap = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
			Canvas cropbitmapcanvas = new Canvas( cropbitmap );
			
			Rect cropbitmaprect = new Rect( 0,0,w,h);
			RectF rect = new RectF(0, 0, w, h);
			
			paint.setAntiAlias( true );
			cropbitmapcanvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			cropbitmapcanvas.drawRoundRect(rect, w*0.9302326f, h*0.9302326f, paint);
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			cropbitmapcanvas.drawBitmap(bitmap, cropbitmaprect, rect, paint);
			
			return cropbitmap;
		} catch ( Exception e ) {
			return null;
		}
	}

	/**
	 * Draws the bitmap through a ColorMatrix with saturation 0, which turns each pixel into its
	 * grey luminance and keeps its alpha.
	 */
	public static Bitmap getGrayScaleBitmap(Bitmap bitmap) {
		try {
			Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f); 
			c.drawBitmap(bitmap, 0, 0, paint);
			
			return bmpGrayscale;
		} catch ( Exception e ) { }
		return null;
	}

	/**
	 * Paints every visible pixel in one color. The bitmap is drawn first, then a SRC_IN rectangle
	 * in color keeps the bitmap's alpha and replaces its RGB. An unparseable color string makes
	 * Color.parseColor throw, and null is returned.
	 */
	public static Bitmap getThemeBitmap(Bitmap bitmap,String color) {
		try {
			Paint paint = new Paint();
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			Bitmap cropbitmap = Bitmap.createBitmap(w , h , Bitmap.Config.ARGB_8888);
			Canvas cropbitmapcanvas = new Canvas( cropbitmap );
			
			Rect cropbitmaprect = new Rect( 0,0,w,h);
			RectF rect = new RectF(0, 0, w, h);
			
			paint.setAntiAlias( true );
			cropbitmapcanvas.drawARGB(0, 0, 0, 0);
			
			cropbitmapcanvas.drawBitmap(bitmap, cropbitmaprect, rect, paint);
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			paint.setColor( Color.parseColor(color));
			cropbitmapcanvas.drawRect(cropbitmaprect, paint);
			
			return cropbitmap;
		} catch ( Exception e ) {
			return null;
		}
		
	}

	/**
	 * Tints two bitmaps separately and stacks the second over the first, in a canvas the size of
	 * the first. The tinted intermediates are recycled once drawn. The caller's own bitmaps are
	 * not recycled, because the parameters were reassigned to the copies. A failed tint leaves a
	 * null that throws here, giving null.
	 */
	public static Bitmap getThemeTwoBitmap( Bitmap bitmap , Bitmap bitmap1,String one_color,String two_color) {
		try {
			
			bitmap = getThemeBitmap(bitmap, one_color);
			bitmap1 = getThemeBitmap(bitmap1, two_color);

			Paint paint = new Paint();
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			Bitmap cropbitmap = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
			Canvas cropbitmapcanvas = new Canvas( cropbitmap );
			
			Rect cropbitmaprect = new Rect( 0,0,w,h);
			RectF rect = new RectF(0, 0, w, h);
			
			paint.setAntiAlias( true );
			cropbitmapcanvas.drawARGB(0, 0, 0, 0);
			
			cropbitmapcanvas.drawBitmap(bitmap, cropbitmaprect, rect, paint); 
			cropbitmapcanvas.drawBitmap(bitmap1, cropbitmaprect, rect, paint); 
			
			bitmap.recycle();
			bitmap1.recycle();
			
			return cropbitmap;
		} catch ( Exception e ) {
			return null;
		}
		
	}


	/**
	 * Keeps the top rows and drops sub_heigth pixels from the bottom; for example, a height of 100
	 * with sub_heigth 20 copies rows 0–79. A sub_heigth equal to or greater than the height makes
	 * createBitmap throw, and null is returned.
	 */
	public static Bitmap getSubheighttopBitmap(Bitmap bitmap,int sub_heigth) {
		try {
			Paint paint = new Paint();
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight() - sub_heigth;
			
			Bitmap cropbitmap = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
			Canvas cropbitmapcanvas = new Canvas( cropbitmap );
			
			Rect cropbitmaprect = new Rect( 0,0,w,h);
			RectF rect = new RectF(0, 0, w, h);
			cropbitmapcanvas.drawBitmap(bitmap, cropbitmaprect, rect, paint); 
			
			return cropbitmap;
		} catch ( Exception e ) {
			return null;
		}
		
	}


	/**
	 * Masks the bitmap to a rounded rectangle with a fixed corner radius of 10 pixels. The input
	 * is recycled before returning, so the caller must switch to the result and must not pass a
	 * bitmap still in use. Unlike its neighbours, this method does not catch failures.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) { 
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),  
				Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(output); 

		// Only the alpha of this opaque mask color matters, since SRC_IN replaces its RGB with the
		// bitmap's pixels.
		final int color = 0xff424242;

		final Paint paint = new Paint(); 
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); 
		final RectF rectF = new RectF(rect); 

		float roundPx = 10;
		paint.setAntiAlias(true); 
		canvas.drawARGB(0, 0, 0, 0); 
		paint.setColor(color); 
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint); 

		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)); 
		canvas.drawBitmap(bitmap, rect, rect, paint); 

		bitmap.recycle();
		return output; 
	} 

	/**
	 * Decodes a file downsampled against the default display's size, always with an inSampleSize
	 * of at least 2. It uses RGB_565, which drops alpha and takes two bytes per pixel. The larger
	 * of the two image-to-screen ratios picks the step: a 4000×3000 file on a 1080×1920 display
	 * gives 3.70 and 1.56, so 2. A missing file returns null.
	 */
	public static Bitmap loadSampleSizeBitmap( Context context , String file_name) {
		Bitmap bitmap = null;
		try {
			File f = new File(file_name);
			if(!f.exists()) return null;

			WindowManager wm= (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display disp=wm.getDefaultDisplay();
			int WIDTH = disp.getWidth();
			int HEIGHT = disp.getHeight();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inJustDecodeBounds= true;
			BitmapFactory.decodeFile(file_name,options);

			float width = (float)options.outWidth/WIDTH;
			float height = (float)options.outHeight/HEIGHT;
			
			float sampleSize = ( width > height ) ? width : height; 

			// BitmapFactory rounds a sample size of 6 down to 4, so the 6 step decodes the same
			// way as 4.
			if(sampleSize >= 8) options.inSampleSize= 8;
			else if(sampleSize >= 6) options.inSampleSize= 6;
			else if(sampleSize >= 4) options.inSampleSize= 4;
			else options.inSampleSize= 2; 
			// Clearing the bounds-only flag makes the second decode allocate pixels; the same
			// Options keep RGB_565 and the chosen sample size.
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(file_name,options);
		} catch(Throwable e) { }
		return bitmap;
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Any other orientation value, a
	 * missing tag (read as NORMAL) and an unreadable file all yield 0. A synchronized static
	 * method locks the class, so it never runs at the same time as getRotatedBitmap.
	 */
	public synchronized static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
				}

			}
		}
		return degree;
	}
 

	/**
	 * Rotates about the centre. createBitmap with a matrix returns the rotated bounding box, so 90
	 * or 270 swaps width and height. When a new bitmap is made, the input is recycled and only the
	 * returned bitmap is usable. Degree 0, a null input or a failure in createBitmap return the
	 * input unchanged.
	 */
	public synchronized static Bitmap getRotatedBitmap( Bitmap rotatedBitmap , int degree ) {
		Bitmap copyBitmap = rotatedBitmap;
		try {
			if ( degree != 0 && rotatedBitmap != null ) {
				Matrix matrix = new Matrix();
				matrix.setRotate(degree, (float) rotatedBitmap.getWidth()/ 2, (float) rotatedBitmap.getHeight() / 2);
				copyBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
				if ( rotatedBitmap != copyBitmap ) {
					rotatedBitmap.recycle();
					rotatedBitmap = null;
				}
			}
		} catch ( Throwable e ) {
			e.printStackTrace();
		}
		return copyBitmap;
	}

	/**
	 * Mixes each channel linearly, alpha included: ratio 1 gives color1 and 0 gives color2. For
	 * example, ratio 0.25 with reds 200 and 100 gives 50 + 75 = 125. Results are truncated, not
	 * rounded.
	 */
	public static int blendColors(int color1, int color2, float ratio)  
	{  
		final float inverseRatio = 1f - ratio;  
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);  
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);  
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);  
		float a = (Color.alpha(color1) * ratio) + (Color.alpha(color2) * inverseRatio);
		return Color.argb((int)a, (int)r, (int)g, (int)b);  
	}

	/**
	 * Delegates to the fit-in-a-square resize, so max_size bounds the longer side and small images
	 * are not enlarged.
	 */
	public static Bitmap getPreview( File file , int max_size ) {
		return getResizeToBitmap( file , max_size );
	}

	/**
	 * Writes a JPEG at quality 100 named "_" plus the original name, in the same folder, whatever
	 * the source format. A failed decode writes no file.
	 */
	public static void createThumbnailImage( File file , int max_size ) {
		try {
			Bitmap bitmap = getPreview(file, max_size);
			if ( bitmap == null ) return;
			File tFile = new File( file.getParent() , "_" +file.getName());

			// FileOutputStream replaces any earlier thumbnail of the same name.
			FileOutputStream os = new FileOutputStream( tFile );
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , os );
			try {
				os.close();
			} catch (Exception e) { }
			// The resized bitmap is referenced only here, so it is recycled once written.
			bitmap.recycle();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Grabs a frame with ThumbnailUtils, fits it in a max_size square and writes it as a
	 * quality-100 JPEG beside the video. The file is named "_" plus the video's file name, so
	 * clip.mp4 gets _clip.mp4 holding JPEG data. A null frame comes back as null through
	 * getResizeToBitmap's catch, and nothing is written.
	 */
	public static void createThumbnailVideo( File file , int max_size ) {
		try {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
			bitmap = getResizeToBitmap( bitmap , max_size );
			if ( bitmap == null ) return;
			File tFile = new File( file.getParent() , "_" +file.getName());

			FileOutputStream os = new FileOutputStream( tFile );
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100 , os );
			try {
				os.close();
			} catch (Exception e) { }
			bitmap.recycle();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes a target size, writes an exact-size JPEG at quality 100 named ratio_width_size +
	 * "_" + the file name, and returns true only after the write. The width is first scaled to
	 * ratio_width_size. When the scaled height then exceeds max_width_size, both sides shrink so
	 * the height equals max_width_size. Otherwise, when the height is below max_height_size, both
	 * sides grow so it equals max_height_size.
	 */
	public static boolean createThumbnailListImage( File file , int ratio_width_size , int max_width_size , int max_height_size) {
		boolean result = false;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile( file.getPath() , options );
			if ( options.outWidth == -1 || options.outHeight == -1 ) return false;

			double DoubleOutWidth = options.outWidth;
			double DoubleOutHeight = options.outHeight;

			double ratio = ratio_width_size / DoubleOutWidth;

			double ratioWidth = DoubleOutWidth * ratio;
			double ratioHeight = DoubleOutHeight * ratio;

			// Example: a 2000×1000 file with 400, 600 and 300 first scales to 400×200. 200 is not
			// above 600 but is below 300, so the factor 1.5 gives 600×300, and the output is named
			// 400_ plus the file name.
			if ( max_width_size < ratioHeight ) {
				ratio = max_width_size / ratioHeight;
				ratioWidth *= ratio;
				ratioHeight *= ratio; 
			} else if ( max_height_size > ratioHeight ) {
				ratio = max_height_size / ratioHeight;
				ratioWidth *= ratio;
				ratioHeight *= ratio; 
			}
			
			// The exact-size resize does not keep the ratio on its own. These sizes come from one
			// factor applied to both sides, though, so the ratio survives apart from truncation.
			Bitmap bitmap = getResizeToBitmap(file,(int) ratioWidth , (int)ratioHeight);
			if ( bitmap == null ) return false;
			File tFile = new File( file.getParent() , ratio_width_size + "_" + file.getName());
			FileOutputStream os = new FileOutputStream(tFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			try {
				os.close();
			} catch (Exception e) {
			}

			bitmap.recycle();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Decodes a resource and builds the pressed/unpressed drawable from it; a resource that cannot
	 * be decoded gives null.
	 */
	public static StateListDrawable getBitmapToStateDrawble(Resources resources , int resId) {
		return getBitmapToStateDrawble(resources , BitmapFactory.decodeResource( resources , resId ));
	}

	/**
	 * The unpressed state shows the bitmap as it is, and the pressed state shows a copy overlaid
	 * with a translucent color by getBitmapAddColor. If that copy fails, only the unpressed state
	 * is added.
	 */
	public static StateListDrawable getBitmapToStateDrawble(Resources resources , Bitmap bitmap) {

		if(bitmap == null) return null;

		StateListDrawable iconDrawable = new StateListDrawable();
		try {
			Bitmap cloneBitmap = getBitmapAddColor(bitmap,"#33000000");
			// A StateListDrawable uses the first state set that matches, and the negated
			// state_pressed matches whenever the view is not pressed.
			iconDrawable.addState( new int[]{ -android.R.attr.state_pressed }, BitmapUtil.bitmapToDrawable( resources , bitmap ) );
			if(cloneBitmap!= null) iconDrawable.addState( new int[]{ android.R.attr.state_pressed }, BitmapUtil.bitmapToDrawable( resources , cloneBitmap ) );
		} catch ( Exception e ) { }
		return iconDrawable;
	}

	/**
	 * Builds an overlay layer that is the color clipped to the bitmap's alpha by SRC_IN, then
	 * draws the original and that layer over it into a fresh bitmap. Transparent areas stay
	 * transparent, and opaque areas are shaded according to the color's alpha. A bad color string
	 * returns null.
	 */
	public static Bitmap getBitmapAddColor( Bitmap bitmap , String color) {
		try {
			
			Paint paint = new Paint();
			
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			Bitmap result_bitmap = Bitmap.createBitmap(w , h , Bitmap.Config.ARGB_8888);
			Canvas result_bitmapcanvas = new Canvas( result_bitmap );
			
			Bitmap temp_bitmap = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
			Canvas temp_bitmapcanvas = new Canvas( temp_bitmap );
			
			Rect temp_bitmaprect = new Rect( 0,0,w,h);
			RectF temp_rect = new RectF(0, 0, w, h);
			
			paint.setAntiAlias( true );
			temp_bitmapcanvas.drawARGB(0, 0, 0, 0);
			
			temp_bitmapcanvas.drawBitmap(bitmap, temp_bitmaprect, temp_rect, paint); 
			paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) ); 
			paint.setColor( Color.parseColor(color));
			temp_bitmapcanvas.drawRect(temp_bitmaprect, paint);
			
			
			Rect result_bitmaprect = new Rect( 0,0,w,h);
			RectF rect = new RectF(0, 0, w, h);
			
			// A fresh Paint drops the SRC_IN mode, so the final two draws blend normally, with the
			// layer over the original.
			paint = new Paint();
			
			paint.setAntiAlias( true );
			result_bitmapcanvas.drawARGB(0, 0, 0, 0);
			result_bitmapcanvas.drawBitmap(bitmap, result_bitmaprect, rect, paint); 
			result_bitmapcanvas.drawBitmap(temp_bitmap, result_bitmaprect, rect, paint); 
			
			return result_bitmap;
		} catch ( Exception e ) {
			return null;
		}
		
	}

	/**
	 * Pairs an unpressed and a pressed bitmap; each goes through bitmapToDrawable, which gives
	 * null for a null bitmap.
	 */
	public static StateListDrawable viewStateDrawble(Resources resources , Bitmap default_bitmap , Bitmap pressed_bitmap ) {
		StateListDrawable iconDrawable = new StateListDrawable();
		iconDrawable.addState( new int[]{ -android.R.attr.state_pressed }, BitmapUtil.bitmapToDrawable( resources , default_bitmap ) );
		iconDrawable.addState( new int[]{ android.R.attr.state_pressed }, BitmapUtil.bitmapToDrawable( resources , pressed_bitmap ) );
		return iconDrawable;
	}

	/**
	 * Does the same pairing, with each BitmapDrawable set to draw at targetDensity. Both bitmaps
	 * must be non-null: a null one becomes a null drawable, and setTargetDensity then throws a
	 * NullPointerException that is not caught here.
	 */
	public static StateListDrawable viewStateDrawble(Resources resources , Bitmap default_bitmap , Bitmap pressed_bitmap , int targetDensity) {
		StateListDrawable iconDrawable = new StateListDrawable();
		BitmapDrawable default_bitmap_drable = (BitmapDrawable) BitmapUtil.bitmapToDrawable( resources , default_bitmap );
		BitmapDrawable pressed_bitmap_drable = (BitmapDrawable) BitmapUtil.bitmapToDrawable( resources , pressed_bitmap );
		
		default_bitmap_drable.setTargetDensity(targetDensity);
		pressed_bitmap_drable.setTargetDensity(targetDensity);
		
		iconDrawable.addState( new int[]{ -android.R.attr.state_pressed }, default_bitmap_drable );
		iconDrawable.addState( new int[]{ android.R.attr.state_pressed }, pressed_bitmap_drable );
		return iconDrawable;
	}
	

	/**
	 * Does the same pairing for drawables the caller already has, added as given.
	 */
	public static StateListDrawable viewStateDrawble(Drawable default_bitmap , Drawable pressed_bitmap ) {
		StateListDrawable iconDrawable = new StateListDrawable();
		iconDrawable.addState( new int[]{ -android.R.attr.state_pressed }, default_bitmap );
		iconDrawable.addState( new int[]{ android.R.attr.state_pressed }, pressed_bitmap);
		return iconDrawable;
	}

    /**
     * Both states get the same parsed color, so the list acts as one color; an invalid string
     * makes parseColor throw IllegalArgumentException to the caller.
     */
    public static ColorStateList viewStateColor( String color) {
    	int[][] checkState = new int[][] {{ -android.R.attr.state_pressed },
    			{ android.R.attr.state_pressed }};
    	int[] checkColor = new int[] { Color.parseColor(color), Color.parseColor(color) };

    	ColorStateList colorlist = new ColorStateList(checkState, checkColor);
    	return colorlist;
    }

    /**
     * Unpressed states use color and pressed ones use pressed_color; ColorStateList checks the
     * specs in order and returns the first match.
     */
    public static ColorStateList viewStateColor( String color , String pressed_color) {
    	int[][] checkState = new int[][] {{ -android.R.attr.state_pressed },
    			{ android.R.attr.state_pressed }};
    	int[] checkColor = new int[] { Color.parseColor(color), Color.parseColor(pressed_color) };

    	ColorStateList colorlist = new ColorStateList(checkState, checkColor);
    	return colorlist;
    }

    /**
     * Decodes with density scaling: the pixels are scaled by inTargetDensity / inDensity, so 160
     * to 320 doubles each side. A failed decode returns null.
     */
    public static Bitmap getBitmapDensity( Activity act , int inDensity , int inTargetDensity , String path ) {
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inScaled = true;
    	options.inTargetDensity = inTargetDensity;
    	options.inDensity = inDensity;
    	return BitmapFactory.decodeFile(path, options);
    }
}
