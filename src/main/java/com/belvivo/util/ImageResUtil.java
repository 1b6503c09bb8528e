package com.belvivo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * 리소스에 대한 이미지 상태 표현을 변경한다.
 */
@SuppressLint("NewApi")
public class ImageResUtil 
{
	/**
	 * Drawable 이미지를 얻는다. 실패하면 null 을 반환한다.
	 */
	public static Drawable bitmapToDrawable(final Resources res, final Bitmap bitmap)
	{
		Drawable drawBg = null;
		if (bitmap != null) {
			try {
				drawBg = new BitmapDrawable(res, bitmap);
			} catch (Exception e) {
			}
		}
		return drawBg;
	}
	
	/**
	 * Bitmap 이미지를 얻는다. 실패하면 null 을 반환한다.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable)
	{
		Bitmap bitmap = null;
		if (drawable != null) {
			try {
				// Drawables without an intrinsic size, such as ColorDrawable, report -1.
				// createBitmap throws for a non-positive size, so such input returns null.
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bitmap);
			    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			    drawable.draw(canvas);
			} catch (Exception e) {
				return null;
			}
		}
		return bitmap;
	}
	
	/**
	 * 버튼 클릭에 대한 이벤트를 구성한다.
	 * 이미지가 존재하지 않을경우 버튼을 이벤트만 가지게 된다.
	 */
	public static void setBackgroundClick(final View target, final int resid)
	{
		if (target != null) {
			StateListDrawable stateDrawable = ImageResUtil.getResidToBGAddStateDrawble(target.getResources(), resid);
			if (stateDrawable != null) {
				// setBackground exists from API 16, and older versions need setBackgroundDrawable.
				// These checks are what the class-level NewApi suppression relies on.
				if (android.os.Build.VERSION.SDK_INT > 15) {
					target.setBackground(null);
					target.setBackground(stateDrawable);
				} else {
					target.setBackgroundDrawable(null);
					target.setBackgroundDrawable(stateDrawable);
				}
			} else {
				// When no state list can be built, the plain resource is set and the view gets no
				// pressed image.
				target.setBackgroundResource(resid);
			}
		}
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 자동으로 구성한다. (back ground 에 한정)
	 */
	public static boolean changeBackgroundPressed(View target)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				Drawable tgdraw = target.getBackground();
				// A ColorDrawable is handled by its colour because it has no intrinsic size to
				// render into a bitmap.
				if (tgdraw != null && tgdraw instanceof ColorDrawable) {
					int iDef = ((ColorDrawable)tgdraw).getColor();
					
					bResult = changeBackgroundPressedColor(target, iDef);
				} else {
					// A null background also comes here and ends with false, since no bitmap can
					// be made from it.
					bResult = changeBackgroundPressed(target, tgdraw);
				}
			} catch (Exception e) {
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (back ground 에 한정)
	 * 
	 * @param src 대상 색상 문자열
	 */
	public static boolean changeBackgroundPressed(View target, String src)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				// parseColor throws for a bad string, and the catch turns that into false.
				bResult = changeBackgroundPressedColor(target, Color.parseColor(src));
			} catch (Exception e) {
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (back ground 에 한정)
	 * 
	 * @param resid 대상 이미지
	 */
	public static boolean changeBackgroundPressed(View target, int resid)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				StateListDrawable stateDrawable = ImageResUtil.getResidToStateDrawble(target.getResources(), resid);
				if (stateDrawable != null) {
					if (android.os.Build.VERSION.SDK_INT > 15) {
						target.setBackground(null);
						target.setBackground(stateDrawable);
					} else {
						target.setBackgroundDrawable(null);
						target.setBackgroundDrawable(stateDrawable);
					}
					
					bResult  = true;
				}
			} catch (Exception e) {
				return bResult;
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (back ground 에 한정)
	 * 
	 * @param tgdraw 대상 이미지 (ColorDrawable 인 경우 color 반영)
	 */
	public static boolean changeBackgroundPressed(View target, Drawable tgdraw)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				if (tgdraw != null && tgdraw instanceof ColorDrawable) {
					int iDef = ((ColorDrawable)tgdraw).getColor();
					
					bResult = changeBackgroundPressedColor(target, iDef);
				} else {
					StateListDrawable stateDrawable = ImageResUtil.getDrawbleToStateDrawble(target.getResources(), tgdraw);
					if (stateDrawable != null) {
						if (android.os.Build.VERSION.SDK_INT > 15) {
							target.setBackground(null);
							target.setBackground(stateDrawable);
						} else {
							target.setBackgroundDrawable(null);
							target.setBackgroundDrawable(stateDrawable);
						}
						
						bResult = true;
					}
				}
			} catch (Exception e) {
				return bResult;
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 자동으로 구성한다. (back ground 에 한정)
	 * pressed 상태는 각 RGB 채널을 0x33 만큼 어둡게 한 색상이다.
	 * 
	 * @param argbDef Color 값
	 */
	public static boolean changeBackgroundPressedColor(View target, int argbDef)
	{
		if (target == null) {
			return false;
		}
		// The pressed colour is argbDef with each RGB channel lowered by 0x33, so 0xFF808080
		// becomes 0xFF4D4D4D.
		int argdfc = addColor(argbDef, -0x33);
		return changeBackgroundPressedColor(target, argbDef, argdfc);
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 자동으로 구성한다. (back ground 에 한정)
	 * 
	 * @param argbDef Color 값 (기본 normal 상태)
	 * @param argbSel Color 값 (기본 pressed 상태)
	 */
	public static boolean changeBackgroundPressedColor(View target, int argbDef, int argbSel)
	{
		boolean bResult = false;
		
		if (target != null) {
				// A ColorDrawable has no size of its own and fills the view bounds. The state list
				// here is never null, so a non-null target always gives true.
				StateListDrawable resultDrawable = viewStateDrawble(new ColorDrawable(argbDef), new ColorDrawable(argbSel));
				
				if (resultDrawable != null) {
					if (android.os.Build.VERSION.SDK_INT > 15) {
						target.setBackground(null);
						target.setBackground(resultDrawable);
					} else {
						target.setBackgroundDrawable(null);
						target.setBackgroundDrawable(resultDrawable);
					}
					
					bResult = true;
				}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰가 ImageView 인 경우 클릭 이미지를 자동으로 구성한다. (image 에 한정)
	 */
	public static boolean changeImagePressed(View target)
	{
		boolean bResult = false;
		
		// Any view other than an ImageView returns false and is left untouched.
		if (target != null && target instanceof ImageView) {
			bResult = changeImagePressed((ImageView)target);
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 자동으로 구성한다. (image 에 한정)
	 */
	public static boolean changeImagePressed(ImageView target)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				Drawable tgdraw = target.getDrawable();
				// Mirrors the background path: a ColorDrawable goes by colour, and everything else
				// goes through a bitmap.
				if (tgdraw != null && tgdraw instanceof ColorDrawable) {
					int iDef = ((ColorDrawable)tgdraw).getColor();
					
					bResult = changeImagePressedColor(target, iDef);
				} else {
					StateListDrawable stateDrawable = ImageResUtil.getDrawbleToStateDrawble(target.getResources(), tgdraw);
					if (stateDrawable != null) {
						target.setImageDrawable(null);
						target.setImageDrawable(stateDrawable);
						bResult = true;
					}
				}
			} catch (Exception e) {
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (image 에 한정)
	 * pressed 상태는 각 RGB 채널을 0x33 만큼 어둡게 한 색상이다.
	 * 
	 * @param argbDef Color 값
	 */
	public static boolean changeImagePressedColor(ImageView target, int argbDef)
	{
		boolean bResult = false;
		
		if (target != null) {
			int argdfc = addColor(argbDef, -0x33);
			StateListDrawable stateDrawable = viewStateDrawble(new ColorDrawable(argbDef), new ColorDrawable(argdfc));
			
			if (stateDrawable != null) {
				target.setImageDrawable(null);
				target.setImageDrawable(stateDrawable);
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (image 에 한정)
	 * 
	 * @param src 대상 이미지
	 */
	public static boolean changeImagePressed(ImageView target, Drawable src)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				StateListDrawable stateDrawable = ImageResUtil.getDrawbleToStateDrawble(target.getResources(), src);
				if (stateDrawable != null) {
					target.setImageDrawable(null);
					target.setImageDrawable(stateDrawable);
					bResult = true;
				}
			} catch (Exception e) {
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (image 에 한정)
	 * 
	 * @param src 대상 이미지
	 */
	public static boolean changeImagePressed(ImageView target, Bitmap src)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				StateListDrawable stateDrawable = ImageResUtil.getBitmapToStateDrawble(target.getResources(), src);
				if (stateDrawable != null) {
					target.setImageDrawable(null);
					target.setImageDrawable(stateDrawable);
					bResult = true;
				}
			} catch (Exception e) {
			}
		}
		
		return bResult;
	}
	
	/**
	 * 해당 뷰에 클릭 이미지를 변경 구성한다. (image 에 한정)
	 * 
	 * @param resid 대상 이미지
	 */
	public static boolean changeImagePressed(ImageView target, int resid)
	{
		boolean bResult = false;
		
		if (target != null) {
			try {
				StateListDrawable stateDrawable = ImageResUtil.getResidToStateDrawble(target.getResources(), resid);
				if (stateDrawable != null) {
					target.setImageDrawable(null);
					target.setImageDrawable(stateDrawable);
					bResult = true;
				}
			} catch (Exception e) {
			}
		}
		
		return bResult;
	}
	
	/**
	 * ResId을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getResidToStateDrawble(final Resources res, final int resid)
	{
		return ImageResUtil.getBitmapToStateDrawble(res, BitmapFactory.decodeResource(res, resid));
	}
	
	/**
	 * Drawable 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getDrawbleToStateDrawble(final Resources res, final Drawable drable)
	{
		return ImageResUtil.getBitmapToStateDrawble(res, ImageResUtil.drawableToBitmap(drable));
	}
	
	/**
	 * bitmap 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getBitmapToStateDrawble(final Resources res, final Bitmap bmpSource)
	{
		// Returns null only for a null bitmap. Any later failure still returns the list with
		// whatever states were added.
		if (bmpSource == null) {
			return null;
		}

		StateListDrawable stateListDrawble =  new StateListDrawable(); 
		
        try {        	
            Bitmap bmpState = ImageResUtil.getBitmapAddColor(bmpSource, "#33000000");

            // A negated attribute matches when that state is absent. The two entries cover not
            // pressed and pressed without overlap, so their order does not matter.
            stateListDrawble.addState(new int[] {-android.R.attr.state_pressed, }, ImageResUtil.bitmapToDrawable(res, bmpSource)); 
            // When the overlay cannot be made, only the not-pressed entry is added.
            if (bmpState != null) {
            	stateListDrawble.addState(new int[] {android.R.attr.state_pressed, }, ImageResUtil.bitmapToDrawable(res, bmpState)); 
            }
        } catch (Exception e) {
 
        }
        
		return stateListDrawble;
	}
	
	/**
	 * resid 를 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getResidToBGAddStateDrawble(final Resources res, final int resid)
	{
		// This value lands in strSrcState, and the next overload fixes the press overlay to
		// "#33000000" as well.
		return ImageResUtil.getResidToBGAddStateDrawble(res, resid, "#33000000");
	}
	
	/**
	 * resid 를 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getResidToBGAddStateDrawble(final Resources res, final int resid, final String strSrcState)
	{
		return ImageResUtil.getResidToBGAddStateDrawble(res, resid, "#33000000", strSrcState);
	}
	
	/**
	 * resid 를 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getResidToBGAddStateDrawble(final Resources res, final int resid, final String strPressColor, final String strSrcState)
	{
		// decodeResource gives null for resources that are not bitmaps, such as XML drawables, and
		// the result is then null.
		return ImageResUtil.getBitmapToBGAddStateDrawble(res, BitmapFactory.decodeResource(res, resid), strPressColor, strSrcState);
	}
	
	/**
	 * Drawable 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getDrawbleToBGAddStateDrawble(final Resources res, final Drawable drable)
	{
		return ImageResUtil.getDrawbleToBGAddStateDrawble(res, drable, "#33000000");
	}
	
	/**
	 * Drawable 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getDrawbleToBGAddStateDrawble(final Resources res, final Drawable drable, final String strSrcState)
	{
		return ImageResUtil.getDrawbleToBGAddStateDrawble(res, drable, "#33000000", strSrcState);
	}
	
	/**
	 * Drawable 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getDrawbleToBGAddStateDrawble(final Resources res, final Drawable drable, final String strPressColor, final String strSrcState)
	{
		return ImageResUtil.getBitmapToBGAddStateDrawble(res, ImageResUtil.drawableToBitmap(drable), strPressColor, strSrcState);
	}
	
	/**
	 * bitmap 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getBitmapToBGAddStateDrawble(final Resources res, final Bitmap bmpSource)
	{
		return ImageResUtil.getBitmapToBGAddStateDrawble(res, bmpSource, "#33000000");
	}
	
	/**
	 * bitmap 을 이용하여 pressed state Drawable 을 반환한다.
	 */
	public static StateListDrawable getBitmapToBGAddStateDrawble(final Resources res, final Bitmap bmpSource, final String strSrcState)
	{
		return ImageResUtil.getBitmapToBGAddStateDrawble(res, bmpSource, "#33000000", strSrcState);
	}
	
	/**
	 * bitmap 을 이용하여 pressed state Drawable 을 반환한다.
	 * 
	 * @param strPressColor pressed 상태에서 이미지 위에 덮는 색상
	 * @param strSrcState pressed 상태의 배경 색상
	 */
	public static StateListDrawable getBitmapToBGAddStateDrawble(final Resources res, final Bitmap bmpSource, final String strPressColor, final String strSrcState)
	{
		if (bmpSource == null) {
			return null;
		}

		StateListDrawable stateListDrawble =  new StateListDrawable(); 
		
        try {        	
            // The overlay is applied first, then the background is put behind it. If the overlay
            // fails, null reaches getBitmapAddBackgroundColor, which also returns null, so the
            // pressed entry is skipped.
            Bitmap bmpState = getBitmapAddBackgroundColor(ImageResUtil.getBitmapAddColor(bmpSource, strPressColor), strSrcState);

            stateListDrawble.addState(new int[] {-android.R.attr.state_pressed, }, ImageResUtil.bitmapToDrawable(res, bmpSource)); 
            if (bmpState != null) {
            	stateListDrawble.addState(new int[] {android.R.attr.state_pressed, }, ImageResUtil.bitmapToDrawable(res, bmpState)); 
            }
        } catch (Exception e) {
        	
        }
        
		return stateListDrawble;
	}
	
	/**
	 * bitmap 본체에 strAddColor 색상의 bitmap 을 오버 시킨다.
	 * 
	 * @param bmpSource 원본 이미지
	 * @param strAddColor 덮을 색상
	 * @return 실패하면 null
	 */
	public static Bitmap getBitmapAddColor(final Bitmap bmpSource, final String strAddColor)
	{
		// Builds a new ARGB_8888 bitmap the size of the source and leaves bmpSource unchanged.
		try {
			Paint paint = new Paint();
			int iWidth = bmpSource.getWidth();
			int iHeight = bmpSource.getHeight();
			
			Bitmap bmpDst = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
			Canvas cvDest = new Canvas(bmpDst);
			
			Bitmap bmpColor = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
			Canvas cvColor = new Canvas(bmpColor);
			
			Rect rcSrc = new Rect(0, 0, iWidth, iHeight);
			RectF rfDst = new RectF (0, 0, iWidth, iHeight);
			paint.setAntiAlias(true);
			
			// create color mask
			cvColor.drawARGB(0, 0, 0, 0);
			cvColor.drawBitmap(bmpSource, rcSrc, rfDst, paint);
			// SRC_IN keeps the colour only where the source bitmap already has alpha. The overlay
			// takes the image's shape, and transparent areas stay transparent.
			paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
			
			// An unparsable colour string throws here and the method returns null. A null
			// bmpSource fails earlier in the same way.
			paint.setColor(Color.parseColor(strAddColor));
			cvColor.drawRect(rcSrc, paint);
			
			 // paint the base to perform 'over' operation
			paint = new Paint();
			paint.setAntiAlias(true);
			
			cvDest.drawARGB(0, 0, 0, 0);
			cvDest.drawBitmap(bmpSource, rcSrc, rfDst, paint);
			// The source is drawn first and the masked colour over it. With "#33000000" the opaque
			// parts come out darkened by black at 0x33 of 0xFF alpha, roughly 20%.
			cvDest.drawBitmap(bmpColor, rcSrc, rfDst, paint);
			
			return bmpDst;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * bitmap 기준 background color 설정
	 * 
	 * @param bmpSource 원본 이미지
	 * @param strAddColor 배경 색상
	 * @return 실패하면 null
	 */
	public static Bitmap getBitmapAddBackgroundColor(final Bitmap bmpSource, final String strAddColor)
	{
		// A null source or a bad colour string falls into the catch and returns null.
		try {
			Paint paint = new Paint();
			int iWidth = bmpSource.getWidth();
			int iHeight = bmpSource.getHeight();
			
			Bitmap bmpDst = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
			Canvas cvDest = new Canvas(bmpDst);
			
			Rect rcSrc = new Rect(0, 0, iWidth, iHeight);
			RectF rfDst = new RectF (0, 0, iWidth, iHeight);
			paint.setAntiAlias(true);

			 // paint the base to perform 'over' operation
			paint = new Paint();
			paint.setAntiAlias(true);
			
			// The colour fills the whole bitmap first, so it shows only where the source drawn
			// over it is transparent or translucent.
			cvDest.drawColor(Color.parseColor(strAddColor));
			cvDest.drawBitmap(bmpSource, rcSrc, rfDst, paint);
			
			return bmpDst;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * view 의 여러 상태를 영방향으로 할당한다.
	 * 
	 * @param normalBitmap 기본적인 이미지
	 * @param pressBitmap 선택시 이미지
	 */
	public static StateListDrawable viewStateDrawble(final Resources res, final Bitmap normalBitmap, final Bitmap pressBitmap)
	{
		StateListDrawable states = new StateListDrawable();

		// Same not pressed / pressed split as above. A null bitmap gives a null drawable for that
		// state.
		states.addState(new int[] { -android.R.attr.state_pressed, },        // 0 == State normal
		ImageResUtil.bitmapToDrawable(res, normalBitmap));

		states.addState(new int[] { android.R.attr.state_pressed, },        	// 0 != State normal
		ImageResUtil.bitmapToDrawable(res, pressBitmap));

		return states;
	}
	
	/**
	 * view 의 여러 상태를 영방향으로 할당한다.
	 * 
	 * @param normalBitmap 기본적인 이미지
	 * @param pressBitmap 선택시 이미지
	 * @param density 대상 디바이스 density target density set
	 */
	public static StateListDrawable viewStateDrawble(final Resources res, final Bitmap normalBitmap, final Bitmap pressBitmap, final int density)
	{
		StateListDrawable states = new StateListDrawable();

		BitmapDrawable drawNormal = (BitmapDrawable)ImageResUtil.bitmapToDrawable(res, normalBitmap);
		BitmapDrawable drawPressed = (BitmapDrawable)ImageResUtil.bitmapToDrawable(res, pressBitmap);
		
		// The target density changes the drawable's reported size, so the same bitmap draws larger
		// or smaller per device.
		drawNormal.setTargetDensity(density);
		drawPressed.setTargetDensity(density);
		
		states.addState(new int[] { -android.R.attr.state_pressed, },        // 0 == State normal
				drawNormal);

		states.addState(new int[] { android.R.attr.state_pressed, },        	// 0 != State normal
				drawPressed);

		return states;
	}
	
	/**
	 * view 의 여러 상태를 영방향으로 할당한다.
	 * 
	 * @param normalDrable 기본적인 이미지
	 * @param pressDrable 선택시 이미지
	 */
	public static StateListDrawable viewStateDrawble(final Drawable normalDrable, final Drawable pressDrable)
	{
		StateListDrawable states = new StateListDrawable();

		states.addState(new int[] { -android.R.attr.state_pressed, },        // 0 == State normal
				normalDrable);

		states.addState(new int[] { android.R.attr.state_pressed, },        	// 0 != State normal
				pressDrable);

		return states;
	}
	
	/**
	 * view 의 여러 상태를 영방향으로 할당한다.
	 * color 는 반드시 "#FFFFFFFF" 형태로 이루어져 있어야 한다.
	 * 
	 * @param normal 기본 색상
	 */
	public static ColorStateList viewStateColor(final String normal)
	{
		int[][] states = new int[][] {
				new int[] { -android.R.attr.state_pressed}, // normal
				new int[] { android.R.attr.state_pressed}, // pressed
		};

		// Both states use one colour, so pressing changes nothing visible. A bad string throws to
		// the caller here.
		int[] colors = new int[] {
				Color.parseColor(normal), // normal
				Color.parseColor(normal)  // pressed
		};
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * view 의 여러 상태를 영방향으로 할당한다.
	 * color 는 반드시 "#FFFFFFFF" 형태로 이루어져 있어야 한다.
	 * 
	 * @param normal 기본 색상
	 * @param press 선택시 색상
	 */
	public static ColorStateList viewStateColor(final String normal, final String press)
	{
		// A bad colour string throws IllegalArgumentException to the caller.
		return viewStateColor(Color.parseColor(normal), Color.parseColor(press));
	}
	
	/**
	 * view 의 여러 상태를 영방향으로 할당한다.
	 * 
	 * @param normal 기본 색상
	 * @param press 선택시 색상
	 */
	public static ColorStateList viewStateColor(int normal, int press)
	{
		int[][] states = new int[][] {
				new int[] { -android.R.attr.state_pressed}, // normal
				new int[] { android.R.attr.state_pressed}, // pressed
		};

		int[] colors = new int[] {
				normal, // normal
				press  // pressed
		};
		
		return new ColorStateList(states, colors);
	}
	
	/**
	 * 대상 해상도 density 에 영향을 받은 이미지를 가져온다.
	 * 
	 * @param dpi 원본 density
	 * @param dpiTar 대상 density
	 * @param FullName 파일 경로
	 */
	public static Bitmap getBitmapDensity(Activity act, int dpi, int dpiTar, String FullName)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The file is scaled by dpiTar / dpi while decoding, so dpi 160 with dpiTar 320 doubles
		// width and height. decodeFile returns null when the file cannot be decoded.
		options.inScaled = true;
		options.inTargetDensity = dpiTar;
		options.inDensity = dpi;
		Bitmap trimmedBitmap = BitmapFactory.decodeFile(FullName, options);
		return trimmedBitmap;
	}
	
	/**
	 * 색상 값을 추가한다.
	 * 
	 * @param argbDef RGB
	 * @param add RGB 각 chanel 에 추가 할 값
	 * @return
	 */
	public static int addColor(int argbDef, int add)
	 {
		 // Adds add to red, green and blue separately and leaves alpha alone. A negative add
		 // darkens the colour.
		 int addCol = argbDef;
		 int iRed = (addCol >> 16) & 0xff;
		 int iGreen = (addCol >> 8) & 0xff;
		 int iBlue = (addCol) & 0xff;
		 
		 // red 추가
		 iRed += add;
		 // Each channel is clamped to 0..255, so a large add cannot carry into the neighbouring
		 // channel or the alpha byte.
		 if (iRed > 255) {
			 iRed = 255;
		 } else if (iRed < 0) {
			 iRed = 0;
		 }
		 // green 추가
		 iGreen += add;
		 if (iGreen > 255) {
			 iGreen = 255;
		 } else if (iGreen < 0) {
			 iGreen = 0;
		 }
		 // blue 추가
		 iBlue += add;
		 if (iBlue > 255) {
			 iBlue = 255;
		 } else if (iBlue < 0) {
			 iBlue = 0;
		 }
		 
		 // Only alpha survives from the input, and the three clamped channels are written back
		 // below. With add -0x33, 0xFFFF8040 becomes 0xFFCC4D0D, and 0xFF102030 becomes 0xFF000000
		 // because every channel clamps at 0.
		 addCol &= 0xFF000000;
		 // Shift binds tighter than &, so each channel is shifted into place first. The long mask
		 // widens the term, and |= narrows it back to int.
		 addCol |= iRed << 16 & 0x00FF0000L;
		 addCol |= iGreen << 8 & 0x0000FF00L;
		 addCol |= iBlue & 0x000000FFL;
		 
		 return addCol;
	 }
}
