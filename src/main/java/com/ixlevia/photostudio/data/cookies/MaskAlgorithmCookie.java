/*
 * Records one mask-based algorithm step: the algorithm and mask ids, a history of ColorSplashPath
 * strokes, algorithm attributes of any type, and the mask's flips, inversion, fit, scale, offset
 * and opacity. The equals and hashCode methods compare these values, and they treat int[], int[][]
 * and float[] attributes by content rather than identity. The nested DeSerializer writes the
 * fields to JSON together with the runtime class name of the attributes. When reading, it uses
 * that name to rebuild attributes only if they are arrays of primitives, and any other attribute
 * type comes back as null.
 */
package com.ixlevia.photostudio.data.cookies;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.utils.EffectConstants;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class MaskAlgorithmCookie implements Serializable {
	private static final long serialVersionUID = 1371251747195514023L;
	/**
	 * Sizes each of the four color and population arrays to five entries.
	 */
	private static final int NUMBER_OF_COLORS_IN_STAT = 5;

	private int algorithmId;
	private Vector<ColorSplashPath> vector;
	private Vector<ColorSplashPath> redoVector;
	/**
	 * The attributes may be any object, but only int[], int[][] and float[] get content-based
	 * equals and hashCode.
	 */
	private Object attrs;
	private boolean isFlipV = false;
	private boolean isFlipH = false;
	private boolean isMaskInverted;
	/**
	 * Defaults to true, and only the private setter changes it; the nested deserializer calls that
	 * setter.
	 */
	private boolean isMaskFit = true;
	private float maskScale = 1.0f;
	private float offsetX = 0;
	private float offsetY = 0;
	private int maskId = -1;
	private int maskOpacity;
	private int[] in_colors = new int[NUMBER_OF_COLORS_IN_STAT];
	private int[] in_populations = new int[NUMBER_OF_COLORS_IN_STAT];
	private int[] out_colors = new int[NUMBER_OF_COLORS_IN_STAT];
	private int[] out_populations = new int[NUMBER_OF_COLORS_IN_STAT];

	/**
	 * Stores the vector and attrs by reference. The remaining mask settings keep their field
	 * defaults until their setters run.
	 */
	public MaskAlgorithmCookie(Vector<ColorSplashPath> vector, int algorithmId, int maskId, Object attrs) {
		this.vector = vector;
		this.algorithmId = algorithmId;
		this.maskId = maskId;
		this.attrs = attrs;
	}

	public void setFlipV(boolean isFlipV) {
		this.isFlipV = isFlipV;
	}

	public void setFlipH(boolean flipH) {
		isFlipH = flipH;
	}

	private void setMaskFit(boolean maskFit) {
		isMaskFit = maskFit;
	}

	public void setMaskOpacity(int maskOpacity) {
		this.maskOpacity = maskOpacity;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

	public void setMaskScale(float maskScale) {
		this.maskScale = maskScale;
	}

	public void setMaskInverted(boolean maskInverted) {
		isMaskInverted = maskInverted;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MaskAlgorithmCookie that = (MaskAlgorithmCookie) o;

		if (algorithmId != that.algorithmId) {
			return false;
		}
		if (maskId != that.maskId) {
			return false;
		}
		if (Float.compare(that.maskScale, maskScale) != 0) {
			return false;
		}
		if (Float.compare(that.offsetX, offsetX) != 0) {
			return false;
		}
		if (Float.compare(that.offsetY, offsetY) != 0) {
			return false;
		}
		if (isFlipV != that.isFlipV) {
			return false;
		}
		if (isFlipH != that.isFlipH) {
			return false;
		}
		if (isMaskInverted != that.isMaskInverted) {
			return false;
		}
		if (isMaskFit != that.isMaskFit) {
			return false;
		}
		if (maskOpacity != that.maskOpacity) {
			return false;
		}
		// Two null vectors count as equal, but a null and a non-null vector do not.
		if (vector != null ? !vector.equals(that.vector) : that.vector != null) {
			return false;
		}
		// When this side holds a known array type, the other side must hold the same array type
		// with equal content, or the method returns false.
		if (attrs instanceof int[]) {
			if (!(that.attrs instanceof int[])) {
				return false;
			}

			if (!Arrays.equals((int[]) attrs, (int[]) that.attrs)) {
				return false;
			}
		} else if (attrs instanceof int[][]) {
			if (!(that.attrs instanceof int[][])) {
				return false;
			}

			if (!Arrays.deepEquals((int[][]) attrs, (int[][]) that.attrs)) {
				return false;
			}
		} else if (attrs instanceof float[]) {
			if (!(that.attrs instanceof float[])) {
				return false;
			}

			if (!Arrays.equals((float[]) attrs, (float[]) that.attrs)) {
				return false;
			}
		}

		// Array kinds handled above already matched by content. Any other attrs, or null, is
		// compared with equals.
		return attrs instanceof int[] || attrs instanceof int[][] || attrs instanceof float[]
				|| (attrs != null ? attrs.equals(that.attrs) : that.attrs == null);

	}

	@Override
	public int hashCode() {
		// Mirrors equals by hashing array attrs by content, so equal arrays in distinct objects
		// give the same hash.
		int result = vector != null ? vector.hashCode() : 0;
		result = 31 * result + algorithmId;
		result = 31 * result + maskId;
		// Shifts the running result before attrs are added, which is the same as 31 * result +
		// attrsHash, with 0 for null attrs.
		result = 31 * result;
		if (attrs != null) {
			if (attrs instanceof int[]) {
				result += Arrays.hashCode((int[]) attrs);
			} else if (attrs instanceof int[][]) {
				result += Arrays.deepHashCode((int[][]) attrs);
			} else if (attrs instanceof float[]) {
				result += Arrays.hashCode((float[]) attrs);
			} else {
				result += attrs.hashCode();
			}
		}

		// Both zeros give 0 here while equals separates them via Float.compare, which still keeps
		// equal objects at equal hashes.
		result = 31 * result + (maskScale != 0.0f ? Float.floatToIntBits(maskScale) : 0);
		result = 31 * result + (offsetX != 0.0f ? Float.floatToIntBits(offsetX) : 0);
		result = 31 * result + (offsetY != 0.0f ? Float.floatToIntBits(offsetY) : 0);
		result = 31 * result + (isFlipV ? 1 : 0);
		result = 31 * result + (isFlipH ? 1 : 0);
		result = 31 * result + (isMaskInverted ? 1 : 0);
		result = 31 * result + (isMaskFit ? 1 : 0);
		result = 31 * result + maskOpacity;
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MaskAlgorithmCookie [");
		buffer.append(" algorithmId: ");
		buffer.append(algorithmId);
		buffer.append(" maskId: ");
		buffer.append(maskId);
		buffer.append(" offsetX: ");
		buffer.append(offsetX);
		buffer.append(" offsetY: ");
		buffer.append(offsetY);
		buffer.append(" maskScale: ");
		buffer.append(maskScale);
		buffer.append(" isMaskInverted: ");
		buffer.append(isMaskInverted);
		buffer.append(" isFlipV: ");
		buffer.append(isFlipV);
		buffer.append(" isFlipH: ");
		buffer.append(isFlipH);
		buffer.append(" maskOpacity: ");
		buffer.append(maskOpacity);
		if (vector != null) {
			buffer.append(" history size: ");
			buffer.append(vector.size());
		}
		if (attrs instanceof float[]) {
			float[] algorithmAttrs = (float[]) attrs;
			for (int i = 0; i < algorithmAttrs.length; ++i) {
				// Locale.ENGLISH keeps a period as the decimal mark. For example, 0.5f at index 0
				// prints " attrs 0 = 0.500000".
				buffer.append(String.format(Locale.ENGLISH, " attrs %d = %f", i, algorithmAttrs[i]));
			}
		}
		buffer.append(" ]");
		return buffer.toString();
	}

	public static class DeSerializer implements JsonSerializer<MaskAlgorithmCookie>, JsonDeserializer<MaskAlgorithmCookie> {
        @Override
		public MaskAlgorithmCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			JsonObject jsonObject = json.getAsJsonObject();
			// attrs are restored using the class name written next to them
			JsonElement element = jsonObject.get("class");
			Object attrs = null;
			if (element != null) {

				String className = element.getAsString();
				try {
					// Passing false loads the class without running its static initializers. A
					// name that cannot be found leaves attrs null, and the stack trace is printed
					// only when EffectConstants.enabled is true.
					Class<?> cls = Class.forName(className, false, MaskAlgorithmCookie.class.getClassLoader());
					// Only primitive arrays are rebuilt. For example, "[F" names float[] and
					// passes, while a non-array class name leaves attrs null.
					if (isPrimitiveArray(cls)) {
						attrs = context.deserialize(jsonObject.get("attrs"), cls);
					}
				} catch (ClassNotFoundException e) {
					if (EffectConstants.enabled) {
						e.printStackTrace();
					}
				}
			}

			// The TypeToken gives Gson the element type, so the entries come back as
			// ColorSplashPath.
			Vector<ColorSplashPath> vector = context.deserialize(jsonObject.get("vector"), new TypeToken<Vector<ColorSplashPath>>() {}.getType());

			int algorithmId = jsonObject.getAsJsonPrimitive("algorithmId").getAsInt();
			int maskId = jsonObject.getAsJsonPrimitive("maskId").getAsInt();

			MaskAlgorithmCookie cookie = new MaskAlgorithmCookie(vector, algorithmId, maskId, attrs);

			cookie.setFlipV(jsonObject.getAsJsonPrimitive("isFlipV").getAsBoolean());
			cookie.setFlipH(jsonObject.getAsJsonPrimitive("isFlipH").getAsBoolean());
			cookie.setMaskInverted(jsonObject.getAsJsonPrimitive("isMaskInverted").getAsBoolean());
			cookie.setMaskFit(jsonObject.getAsJsonPrimitive("isMaskFit").getAsBoolean());

			cookie.setMaskScale(jsonObject.getAsJsonPrimitive("maskScale").getAsFloat());
			cookie.setOffsetX(jsonObject.getAsJsonPrimitive("offsetX").getAsFloat());
			cookie.setOffsetY(jsonObject.getAsJsonPrimitive("offsetY").getAsFloat());

			cookie.setMaskOpacity(jsonObject.getAsJsonPrimitive("maskOpacity").getAsInt());

			return cookie;
		}

		/**
		 * Unwraps nested array types down to the innermost component. For example, int[][] reaches
		 * int and returns true, while String[] reaches String and returns false.
		 */
		private static boolean isPrimitiveArray(Class<?> cls) {
			if (!cls.isArray()) {
				return false;
			}
			Class<?> component = cls.getComponentType();
			while (component.isArray()) {
				component = component.getComponentType();
			}
			return component.isPrimitive();
		}

        @Override
		public JsonElement serialize(MaskAlgorithmCookie src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("vector", context.serialize(src.vector, new TypeToken<Vector<ColorSplashPath>>() {
			}.getType()));
			jsonObject.add("algorithmId", new JsonPrimitive(src.algorithmId));
			jsonObject.add("maskId", new JsonPrimitive(src.maskId));
			// The class key holds the runtime type name, such as "[I" for int[], which deserialize
			// passes to Class.forName.
			jsonObject.add("class", src.attrs != null ? new JsonPrimitive(src.attrs.getClass().getName()) : null);
			jsonObject.add("attrs", context.serialize(src.attrs));
			jsonObject.add("isFlipV", new JsonPrimitive(src.isFlipV));
			jsonObject.add("isFlipH", new JsonPrimitive(src.isFlipH));
			jsonObject.add("isMaskInverted", new JsonPrimitive(src.isMaskInverted));
			jsonObject.add("isMaskFit", new JsonPrimitive(src.isMaskFit));
			jsonObject.add("maskScale", new JsonPrimitive(src.maskScale));
			jsonObject.add("offsetX", new JsonPrimitive(src.offsetX));
			jsonObject.add("offsetY", new JsonPrimitive(src.offsetY));
			jsonObject.add("maskOpacity", new JsonPrimitive(src.maskOpacity));
			return jsonObject;
		}
    }
}
