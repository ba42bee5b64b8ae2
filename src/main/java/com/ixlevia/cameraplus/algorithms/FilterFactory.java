/*
 * Turns integer filter ids into the objects that apply them and into the names and groups the UI
 * shows. Six static id arrays define the groups, and getGroupIds, getGroupOf, isPreferredFilter
 * and the random pickers read them. Three parallel switch factories choose an array-based,
 * RenderScript-based or bitmap filter class for the same id. Color-group ids also get a 256-entry
 * gradient table from buildGradientTable before construction in the first two factories. The only
 * mutable state is the static shuffledPool, which nextShuffledFilterId refills lazily whenever it
 * runs empty.
 */
package com.ixlevia.cameraplus.algorithms;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import com.ixlevia.arrays.filters.ArrayCurveFilter;
import com.ixlevia.arrays.filters.ArrayFilter;
import com.ixlevia.arrays.filters.ArrayGradientFilter;
import com.ixlevia.arrays.filters.ArrayMonoFilter;
import com.ixlevia.backgroundbuilder.GradientEnum;
import com.ixlevia.backgroundbuilder.GradientUtils;
import com.ixlevia.cameraplus.ImageAdjustment;
import com.ixlevia.renderscript.RsCurveFilter;
import com.ixlevia.renderscript.RsMonoCurveFilter;
import com.ixlevia.renderscript.RsTableCurveFilter;

import java.util.ArrayList;
import java.util.Random;

/**
 * Maps numeric filter ids to group membership, display names and one of three filter
 * implementations. Each id added here must appear consistently in the group arrays, every
 * create method switch (createFilter, createRenderScriptFilter, createBitmapFilter) and getFilterName.
 */
public class FilterFactory {

    /**
     * Group 0, returned by getGroupIds for 0 and for any group number outside 1 to 5. Order
     * matters, because isPreferredFilter looks only at the first three entries (6, 215, 320).
     */
    private static final int[] defaultFilterIds = {
            6, 215, 320, 341, 350, 104, 323, 5, 322, 4, 8, 211, 212, 10, 2, 3, 0
    };

    /**
     * Group 1. Every id here takes the gradient branch in createFilter and
     * createRenderScriptFilter, so each needs a matching case in buildGradientTable.
     */
    private static final int[] colorFilterIds = {
            101, 102, 103, 105, 106, 115, 117, 121, 123, 125, 126, 127, 128, 129, 130, 132, 133,
            134, 137, 138, 139, 140, 141, 142
    };

    /**
     * Group 2. Its first three ids (9, 201, 202) are the ones isPreferredFilter reports for this
     * group.
     */
    private static final int[] styleFilterIds = {
            9, 201, 202, 203, 204, 205, 206, 210, 213, 214, 216, 217, 218, 219, 220, 221, 222,
            223, 224
    };

    /**
     * Group 3. In the RenderScript and bitmap factories 301 to 303 use curve mode 0, while 304 to
     * 312 use mode 3.
     */
    private static final int[] sceneFilterIds = {
            301, 302, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312
    };

    /**
     * Group 4. Every id here passes mode 4 to RsCurveFilter and CurveFilter, except 321, 324 and
     * 325, which pass 0.
     */
    private static final int[] cinemaFilterIds = {
            321, 324, 325, 326, 327, 328, 329, 330, 331, 342, 343, 344, 345, 346, 347
    };

    /**
     * Group 5. Every id here goes to a mono filter class in all three factories.
     */
    private static final int[] grayFilterIds = {
            1, 7, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370
    };

    /**
     * Picks uniformly among the 25 featured ids in the list below, with no memory of earlier
     * picks, so the same id can come back twice in a row.
     */
    public static int randomFilterId() {
    	// These are the featured ids that nextShuffledFilterId draws from about 80% of the time.
    	// Each one has a branch in createFilter, createRenderScriptFilter and createBitmapFilter.
    	int[] list = {
    			6, 341, 0, 320, 215, 331, 202, 323, 7, 347, 321, 212, 322, 345, 326, 301, 325, 211, 5, 324, 9, 327,
    			1, 343, 201
    	};
        
        // A new generator is seeded from the wall clock on each call, not kept between calls.
        Random rnd = new Random(System.currentTimeMillis());
        // nextInt(25) yields 0 to 24. For example, index 2 returns id 0 and index 24 returns 201.
        int index = rnd.nextInt(list.length);
        return list[index];
	}

    /**
     * Builds the array-based filter for an id and passes CLUT through unchanged. It returns null
     * for any id not listed, for example 11 or 12, which only createBitmapFilter accepts, so
     * callers must handle null.
     */
    public static ArrayFilter createFilter(int id, int[] CLUT) {
        switch (id) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
            case 312:
            case 320:
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 326:
            case 327:
            case 328:
            case 329:
            case 330:
            case 331:
            case 341:
            case 342:
            case 343:
            case 344:
            case 345:
            case 346:
            case 347:
            case 350:
                return new ArrayCurveFilter(id, CLUT);

            case 1:
            case 2:
            case 7:
            case 8:
            case 10:
            case 361:
            case 362:
            case 363:
            case 364:
            case 365:
            case 366:
            case 367:
            case 368:
            case 369:
            case 370:
                return new ArrayMonoFilter(id, CLUT);

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 115:
            case 117:
            case 121:
            case 123:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 132:
            case 133:
            case 134:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
                // A fresh 256-entry gradient table is built on every call; none is cached.
                return new ArrayGradientFilter(id, CLUT, buildGradientTable(id));
        }
        return null;
    }

	/**
	 * RenderScript counterpart of createFilter with the same three families. Curve ids are split
	 * into four runs that pass 0, 2, 3 or 4 as the fifth constructor argument, and mRS is handed
	 * to each filter. Unlisted ids return null.
	 */
	public static ImageAdjustment createRenderScriptFilter(int id, int[] clut, Bitmap bitmap, Context context, RenderScript mRS) {
        switch (id) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 201:
            case 202:
            case 211:
            case 212:
            case 215:
            case 301:
            case 302:
            case 303:
            case 320:
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 341:
            case 350:
                // Mode 0 covers the default-group curve ids plus 9, 201, 202, 301 to 303, 321, 324
                // and 325.
                return new RsCurveFilter(id, clut, bitmap, context, 0, mRS);

            case 203:
            case 204:
            case 205:
            case 206:
            case 210:
            case 213:
            case 214:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
                return new RsCurveFilter(id, clut, bitmap, context, 2, mRS);

            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
            case 312:
                return new RsCurveFilter(id, clut, bitmap, context, 3, mRS);

            case 326:
            case 327:
            case 328:
            case 329:
            case 330:
            case 331:
            case 342:
            case 343:
            case 344:
            case 345:
            case 346:
            case 347:
                return new RsCurveFilter(id, clut, bitmap, context, 4, mRS);

            case 1:
            case 2:
            case 7:
            case 8:
            case 10:
            case 361:
            case 362:
            case 363:
            case 364:
            case 365:
            case 366:
            case 367:
            case 368:
            case 369:
            case 370:
                return new RsMonoCurveFilter(id, clut, bitmap, context, 0, mRS);

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 115:
            case 117:
            case 121:
            case 123:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 132:
            case 133:
            case 134:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
                // Only the table variant receives the gradient table, built here per call exactly
                // as in createFilter.
                return new RsTableCurveFilter(id, clut, bitmap, context, 0, mRS, buildGradientTable(id));
		}
        return null;
    }

    /**
     * Bitmap counterpart with the same id runs and modes as createRenderScriptFilter but no
     * RenderScript context. Color ids here build GradientCurveFilter without any table from
     * buildGradientTable.
     */
    public static RenderScriptFilter createBitmapFilter(int id, int[] clut, Bitmap bitmap, Context context) {
        switch (id) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 201:
            case 202:
            case 211:
            case 212:
            case 215:
            case 301:
            case 302:
            case 303:
            case 320:
            case 321:
            case 322:
            case 323:
            case 324:
            case 325:
            case 341:
            case 350:
                return new CurveFilter(id, clut, bitmap, context, 0);

            case 203:
            case 204:
            case 205:
            case 206:
            case 210:
            case 213:
            case 214:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
                return new CurveFilter(id, clut, bitmap, context, 2);

            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
            case 312:
                return new CurveFilter(id, clut, bitmap, context, 3);

            case 326:
            case 327:
            case 328:
            case 329:
            case 330:
            case 331:
            case 342:
            case 343:
            case 344:
            case 345:
            case 346:
            case 347:
                return new CurveFilter(id, clut, bitmap, context, 4);

            case 1:
            case 2:
            case 7:
            case 8:
            case 10:
            case 361:
            case 362:
            case 363:
            case 364:
            case 365:
            case 366:
            case 367:
            case 368:
            case 369:
            case 370:
                return new MonoCurveFilter(id, clut, bitmap, context, 0);

            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 115:
            case 117:
            case 121:
            case 123:
            case 125:
            case 126:
            case 127:
            case 128:
            case 129:
            case 130:
            case 132:
            case 133:
            case 134:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
                return new GradientCurveFilter(id, clut, bitmap, context, 0);

			// Ids 11 and 12 exist only in this factory and in no group array, so getGroupOf
			// returns -1 for them and getFilterName gives "Filter 11" and "Filter 12".
			case 11:
				return new YuvToRgbFilter(id, clut, bitmap, context, 0);
			case 12:
				return new BlurFilter(id, clut, bitmap, context, 0);
        }
        return null;
    }
    
    /**
     * Reports whether id is among the first three entries of the group's array. For example, group
     * 4 checks 321, 324 and 325, so 326 gives false; an unknown group such as 9 checks 6, 215 and
     * 320.
     */
    public static boolean isPreferredFilter(int group, int id) {
    	int[] groupIds = getGroupIds(group);
    	
    	boolean result = false;
        // The length bound keeps an array shorter than three from being read past its end.
        for (int i = 0; i < 3 && i < groupIds.length ; i++) {
            if (id == groupIds[i]){
            	result =true;
            	break;
            }
        }
        
        return result;
    }
    
    /**
     * Linear scan used by getGroupOf; it returns false for an empty array.
     */
    private static boolean contains(int[] arr, int item) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == item) {
				return true;
			}
		}
        
		return false;
	}
    
    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * the group for every later call and for the pool built in nextShuffledFilterId.
     */
    public static int[] getGroupIds(int group) {
    	switch (group) {
    	case 1:
    		return colorFilterIds;
    	case 2:
    		return styleFilterIds;
    	case 3:
    		return sceneFilterIds;
    	case 4:
    		return cinemaFilterIds;
    	case 5:
    		return grayFilterIds;
    	default:
    		return defaultFilterIds;
    	}
    }

    /**
     * Ids not yet drawn in the current round of nextShuffledFilterId. It stays null until the
     * first non-featured draw and lives for the whole process.
     */
    private static ArrayList<Integer> shuffledPool;
    
    // Mostly returns a featured filter; otherwise draws without repetition from a pool of all filters.
    public static int nextShuffledFilterId() {
    	// nextInt(100) yields 0 to 99. Values 0 to 79, 80 of the 100, go to randomFilterId, and
    	// the other 20 draw from the pool.
    	Random rnd2 = new Random(System.currentTimeMillis());
    	int rand = rnd2.nextInt(100);
        if (rand < 80) {    
        	return randomFilterId();
        } else {
	        // Refilling only when the pool is empty means each id returns once per round. Six
	        // groups of 15, 12, 19, 24, 17 and 12 ids make 99 entries.
	        if (shuffledPool == null || shuffledPool.size() == 0) {
	        	shuffledPool = new ArrayList<Integer>();
	        	for (int i : cinemaFilterIds) {
					shuffledPool.add(i);
				}
	        	for (int i : sceneFilterIds) {
					shuffledPool.add(i);
				}
	        	for (int i : styleFilterIds) {
					shuffledPool.add(i);
				}
	        	for (int i : colorFilterIds) {
					shuffledPool.add(i);
				}
	        	for (int i : defaultFilterIds) {
					shuffledPool.add(i);
				}
	        	for (int i : grayFilterIds) {
					shuffledPool.add(i);
				}
	        	// Only shrinks the list's spare capacity; contents and order are unchanged.
	        	shuffledPool.trimToSize();
	        }
	        Random rnd = new Random(System.currentTimeMillis());
	        int index = 0;
	        if (shuffledPool.size() > 0) {
	        	// nextInt() % size lies between -(size-1) and size-1, and abs maps it into a valid
	        	// index. For example, with 99 entries a raw value of -205 gives -7, so index 7.
	        	index = Math.abs(rnd.nextInt() % shuffledPool.size());
	        }
	        // remove(int) removes by position and returns the stored Integer, which is unboxed.
	        // Taking the entry out is what prevents repeats until the next refill.
	        return shuffledPool.remove(index);
        }
    }
    
    /**
     * Checks the arrays in a fixed order and returns the first match, or -1 if no array holds the
     * id. For example, 330 fails color, style and scene and returns 4, and 104 is found only in
     * the default array, so it returns 0 even though the factories treat it as a gradient filter.
     */
    public static int getGroupOf(int id) {
        if (contains(colorFilterIds, id)) {
            return 1;
        }
        if (contains(styleFilterIds, id)) {
            return 2;
        }
        if (contains(sceneFilterIds, id)) {
            return 3;
        }
        
        if (contains(cinemaFilterIds, id)) {
            return 4;
        }
        
        if (contains(grayFilterIds, id)) {
            return 5;
        }
        if (contains(defaultFilterIds, id)) {
            return 0;
        }

        return -1;
    }

	/**
	 * Display name for an id. Names are not unique (102 and 344 both give "Hot"), so a name cannot
	 * be mapped back to a single id.
	 */
	public static String getFilterName(int filterId) {
        switch (filterId) {
        case 0:
            return "None";
        case 1:
            return "Grayscale";
        case 2:
            return "Sepia";
        case 3:
            return "Invert";
        case 4:
            return "Warm";
        case 5:
            return "Lili";
        case 6:
            return "Treason";
        case 7:
            return "1890th";
        case 8:
        	return "Gray mood";
        case 9:
        	return "Flirt";
        case 10:
        	return "Ocean";
        
        
        case 101:
            return "Aurora";
        case 102:
            return "Hot";
        case 103:
            return "Ice";
        case 104:
            return "Gold";
        case 105:
        	return "Greengo";
        case 106:
        	return "Desire";
        
        case 115:
            return "Desert";
        case 117:
            return "Aqua";
        case 121:
        	return "Film";
        case 123:
        	return "Mars";
        case 125:
        	return "Shark";
        case 126:
        	return "Romance";
        case 127:
        	return "Retro";
        case 128:
        	return "1900th";
        case 129:
        	return "Deep";
        case 130:
        	return "Cold";
        
        case 132:
        	return "Spark";
        case 133:
        	return "Flacco";
        case 134:
        	return "Burst";
        case 137:
        	return "Blue";
        case 138:
        	return "Caramel";
        case 139:
        	return "Serenity";
        case 140:
        	return "Capitan";
        case 141:
        	return "Avatar";
        case 142:
        	return "Flame";
            
        case 201:
        	return "Fresh";
        case 202:
        	return "Sunny";
        case 203:
        	return "Bold";
        case 204:
        	return "Bold 2";
        case 205:
        	return "Capriccio";
        case 206:
        	return "Last";
        case 210:
            return "Points";
        case 211:
            return "Confusion";
        case 212:
            return "Water"; 
        case 213:
            return "Emma"; 
        case 214:
            return "Emma 2"; 
        case 215:
        	return "Bright";
        case 216:
            return "Flash"; 
        case 217:
            return "Evening"; 
        case 218:
            return "Losk"; 
        case 219:
            return "Cinema"; 
        case 220:
            return "Appearance"; 
        case 221:
            return "Midday"; 
        case 222:
            return "Art"; 
        case 223:
            return "Perseverance"; 
        case 224:
            return "Canvas"; 
            
        case 301:
        	return "Cordia";
        case 302:
        	return "East";
        case 303:
        	return "Mystery";
        case 304:
        	return "Razz";
        case 305:
        	return "Scrim";
        case 306:
        	return "Iris";
        case 307:
        	return "Roily";	
        case 308:
        	return "Dash";	
        case 309:
        	return "Histoire";	
        case 310:
        	return "Souvenirs";	
        case 311:
        	return "Frescura";	
        case 312:
        	return "Ribellione";
        

	    case 341:
            return "Rainbow";
        case 342:
            return "Glom";
        case 343:
            return "Amazing";
        case 344:
            return "Hot";
        case 345:
            return "Sunny";
        case 346:
            return "Dark";
        case 347:
            return "Shine";
        
        case 320:
    		return "Cinema 1";
        case 321:
    		return "Cinema 2";
    	case 322:
    		return "Cinema 3";
    	case 323:
    		return "Cinema 4";
    	case 324:
    		return "Cinema 5";
    	case 325:
    		return "Cinema 6";
    	case 326:
    		return "Cinema 7";
    	case 327:
    		return "Can";
    	case 328:
    		return "Free";	
    	case 329:
    		return "Movie";
    	case 330:
    		return "Mystery";
    	case 331:
    		return "Bright";
    	        	
        case 361:
        	return "BW 01";
        case 362:
        	return "BW 02";
        case 363:
        	return "BW 03";
        case 364:
        	return "BW 04";
        case 365:
        	return "BW 05";
        case 366:
        	return "BW 06";
        case 367:
        	return "BW 07";
        case 368:
        	return "BW 08";
        case 369:
        	return "BW 09";
        case 370:
        	return "BW 10";
        case 350:
            return "B11";
        // Any id without a case, such as 11 or 12, gets a generated label, for example "Filter
        // 11".
        default:
            return "Filter " + filterId;
        }
    }

	/**
	 * Returns a new 256-entry int array filled by GradientUtils from the GradientEnum constant
	 * matching the id. Each color-group id has its own case.
	 */
	private static int[] buildGradientTable(int filterId) {
		int[] pixels = new int[256];
		switch (filterId) {
		case 101:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g101);
			break;
		case 102:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g102);
			break;
		case 106:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g106);
			break;
		case 103:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g103);
			break;
		case 104:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g104);
			break;

		case 105:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g105);
			break;

		case 128:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g128);
			break;

		case 129:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g129);
			break;

		case 125:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g125);
			break;

		case 133:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g133);
			break;

		case 127:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g127);
			break;

		case 126:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g126);
			break;

		case 134:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g134);
			break;
			
		case 132:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g132);
			break;

		case 130:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g130);
			break;
		case 115:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g115);
			break;
		case 117:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g117);
			break;
		case 121:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g121);
			break;
		case 123:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g123);
			break;

		case 137:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g137);
			break;

		case 138:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g138);
			break;

		case 139:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g139);
			break;
		case 140:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g140);
			break;
		case 141:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g141);
			break;
		case 142:
			GradientUtils.fillGradientPixels(pixels, GradientEnum.g142);
			break;
		// An id with no case leaves the array as Java allocated it, all zeros.
		default:
			break;
		}
		// The caller gets a new array each time, so filters holding different tables never share
		// one buffer.
		return pixels;
	}
}
