package com.evberel.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.FloatMath;

import java.util.ArrayList;

public final class Calculate {

	/** Calculates Screen Diagonal in inches */
	public static float CalcScreenDiagonal(Resources res) {

		// Pixels divided by dpi gives inches; the 2.54 factor is undone at the end. Example: 1080
		// px at 480 dpi is 2.25 in.
		float x = (res.getDisplayMetrics().widthPixels / res.getDisplayMetrics().xdpi) * 2.54f;
		float y = (res.getDisplayMetrics().heightPixels / res.getDisplayMetrics().ydpi) * 2.54f;

		double x2 = Math.pow(x, 2);
		double y2 = Math.pow(y, 2);
		double distance_cm = Math.sqrt((float) (x2 + y2));
		// Example: 1080x1920 at 480 dpi gives 2.25 and 4 in, a 4.59 in diagonal.
		float distance_inch = (float) (distance_cm / 2.54f);

		return distance_inch;
	}

	/** Converts pixels unit to points unit. 
	 *  DPI for no zoom is 72 for PDF.
	 */
	public static float Pixel2Points(float px, float dpi) { 
		// PDF uses 72 points per inch. Example: 300 px at 150 dpi is 144 pt.
		return (px / dpi) * 72;
	}
	
	/** Converts points unit to pixel unit. */
	public static float Points2Pixel(float points, float dpi) {
		return (points / 72) * dpi;
	}
	
	/** Gets DPI from points and pixels **/
	public static float getDPIFromPointsAndPixels(float points, int px) {
		return (px / points) * 72;
	}
	
	/**
	 * Returns maximum possible DPI based on texture limit.
	 * @param device_texture_limit_normal - texture maximum 
	 * @param device_texture_limit_normal1 - texture maximum 
	 */
	public static float getMaxPossibleDPI(float iPdf_page_width_points, float iPdf_page_height_points,
			int device_texture_limit_normal, int device_texture_limit_normal1, float fDPI) {
		float fDPI_optimiert =fDPI;
	
		
		// DPI is lowered only when the longer page side in pixels exceeds the larger texture
		// limit.
		if(Calculate.Points2Pixel(Math.max(iPdf_page_width_points, iPdf_page_height_points), fDPI) > Math.max(device_texture_limit_normal, device_texture_limit_normal1))
		{
			int max = Math.max(device_texture_limit_normal, device_texture_limit_normal1);
			float fDPI_optimiert_temp = Calculate.getDPIFromPointsAndPixels(Math.max(iPdf_page_width_points, iPdf_page_height_points),max);
			
			// Picks a DPI that maps the longer page side onto the larger limit, rounded. Example:
			// limits 2048 and 2048 at 72 dpi, page 2000x3000 pt: 2048 / 3000 * 72 = 49.15, which
			// rounds to 49.
			fDPI_optimiert = (float)Math.round(fDPI_optimiert_temp);
		}
		return fDPI_optimiert;
		
	}	
	
	/**
	 * Gets multiplier for points to pixel.
	 */
	public static float getPixel2PointsFactor(float dpi) {
		// Example: 144 dpi gives 0.5 points per pixel.
		return (72 / dpi);
	}	

	

	/** Calculates scale of the page. */
	public static float CalcScale(int bmWidth, int bmHeight, int ScreenWidth, int ScreenHeight) {

		float Scale;
		float scalieren_max_to_original_x;
		float scalieren_max_to_original_y;

		scalieren_max_to_original_x = (float) bmWidth / (float) ScreenWidth;
		scalieren_max_to_original_y = (float) bmHeight / (float) ScreenHeight;

		// Takes the smaller ratio. Example: a 2000x1000 bitmap on 1000x800 gives 2.0 and 1.25, so
		// 1.25.
		if (scalieren_max_to_original_y < scalieren_max_to_original_x) {
			Scale = scalieren_max_to_original_y;
		} else {
			Scale = scalieren_max_to_original_x;
		}

		return Scale;

	}


	/** Returns the number of cached pages. */
	public static int findCachePages(ArrayList<Integer> pageNumbers, int currentPage, int page_count) {
 
		// Only the list size counts; currentPage and page_count do not affect the result.
		return pageNumbers.size();
	}
	
	
	/** Distance between 2 points. */	
	public static float distance(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return FloatMath.sqrt(x * x + y * y);
	}

	public static float distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

 
	/** Returns the dotproduct of two (2d) vectors. */	
	public static float dotProduct(PointF p1, PointF p2, PointF toPoint) {
		PointF vec1 = new PointF();
		PointF vec2 = new PointF();

		//line
		vec1.x = p2.x - p1.x;
		vec1.y = p2.y - p1.y;

		//point but line coordinates as origin
		vec2.x = toPoint.x - p2.x;
		vec2.y = toPoint.y - p2.y;

		return (vec1.x * vec2.x + vec1.y * vec2.y);
	}
	
	
	/** Returns the crossproduct of two (2d) vectors. */	
	public static float crossProduct(PointF p1, PointF p2, PointF toPoint) {
		PointF vec1 = new PointF();
		PointF vec2 = new PointF();

		//line
		vec1.x = p2.x - p1.x;
		vec1.y = p2.y - p1.y;

		//point but line coordinates as origin
		vec2.x = toPoint.x - p1.x;
		vec2.y = toPoint.y - p1.y;
 
		return vec1.x * vec2.y - vec1.y * vec2.x;
	}

	/** Returns the distance between points and lines or line segments. */		
	public static float LineToPointDistance2D(PointF p1, PointF p2, PointF toPoint,	boolean isSegment) {
		float distance;

		// Signed perpendicular distance to the infinite line. If p1 equals p2, the divisor is 0.
		distance = crossProduct(p1, p2, toPoint) / distance(p1, p2);

		if (isSegment) {
			// A positive dot product means the point lies beyond p2, so p2 is the nearest point of
			// the segment. The next test handles the point lying beyond p1.
			if (dotProduct(p1, p2, toPoint) > 0) {
				return distance(p2, toPoint);
			} else if (dotProduct(p2, p1, toPoint) > 0) {
				return distance(p1, toPoint);
			}

			return Math.abs(distance);
		}

		return Math.abs(distance);
	}

	/** This method converts dp unit to equivalent pixels for comparison 
	 * @param dp = units to be compared with pixels (float)
	 * @param context   (It might change wrt other modules)
	 * @return dp = equivalent pixels (integer)
	*/ 
	public static int convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, and the result is truncated. Example: 10 dp at 480 dpi
		// is 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px; 
	}	
}
