/*
 * Holds one brush-stroke history for a color splash edit: an optional file, an ordered vector of
 * HistoryItem points, brush blur and opacity, and the placement, flips and inversion of a static
 * mask. The object can pass between Android components as a Parcelable, whose constructor must
 * read fields in exactly the order writeToParcel writes them. It is stored as JSON through the
 * nested DeSerializer, which names every field explicitly. Both forms carry the same ten fields,
 * so a field added to one form must also be added to the other.
 */
package com.ixlevia.photostudio.data.cookies;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.photostudio.app.ServiceLocator;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Vector;

public class ColorSplashPath implements Parcelable, Serializable {
	private static final long serialVersionUID = 7519977487934200048L;
	private String file;
	private Vector<HistoryItem> path;
	private int brushBlurLevel;
	private int brushOpacity;
	/**
	 * The mask placement starts at identity values: scale 1, no offset, no flips and not inverted.
	 * This holds for both plain constructors.
	 */
	private float staticMaskScale = 1.0f;
	private float staticMaskOffsetX = 0;
	private float staticMaskOffsetY = 0;
	private boolean staticMaskFlipV = false;
	private boolean staticMaskFlipH = false;
	private boolean invert = false;
	
	public ColorSplashPath() {
		path = new Vector<HistoryItem>();
	}

	public ColorSplashPath(int brushBlurLevel, int brushOpacity) {
		path = new Vector<HistoryItem>();
		this.brushBlurLevel = brushBlurLevel;
		this.brushOpacity = brushOpacity;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them, because a mismatch would shift
	 * every later value. The three booleans arrive as ints, and only the value 1 reads as true.
	 */
	public ColorSplashPath(Parcel in) {
		file = in.readString();

		ArrayList<HistoryItem> pathList = new ArrayList<HistoryItem>();

		// Items are created with the class loader of the context from ServiceLocator, so that
		// HistoryItem's CREATOR can be found. The list is then copied into a Vector.
		in.readList(pathList, ServiceLocator.getContext().getClassLoader());

		path = new Vector<HistoryItem>(pathList);
		brushBlurLevel = in.readInt();
		brushOpacity = in.readInt();
		staticMaskScale = in.readFloat();
		staticMaskOffsetX = in.readFloat();
		staticMaskOffsetY = in.readFloat();
		staticMaskFlipV = in.readInt() == 1;
		staticMaskFlipH = in.readInt() == 1;
		invert = in.readInt() == 1;
	}

	public void setStaticMaskScale(float staticMaskScale) {
		this.staticMaskScale = staticMaskScale;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setPath(Vector<HistoryItem> path) {
		this.path = path;
	}

	public void setStaticMaskFlipV(boolean staticMaskFlipV) {
		this.staticMaskFlipV = staticMaskFlipV;
	}

	public void setStaticMaskOffsetX(float staticMaskOffsetX) {
		this.staticMaskOffsetX = staticMaskOffsetX;
	}

	public void setStaticMaskFlipH(boolean staticMaskFlipH) {
		this.staticMaskFlipH = staticMaskFlipH;
	}

	public void setStaticMaskOffsetY(float staticMaskOffsetY) {
		this.staticMaskOffsetY = staticMaskOffsetY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Lists only the x and y of each point. For example, one point at (1, 2) gives "[path:
		// point.x = 1.0 point.y = 2.0, ]".
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("[path: ");
		for (int i = 0; i < path.size(); i++) {
			HistoryItem point = path.elementAt(i);
			stringBuffer.append(" point.x = " + point.getX() + " point.y = " + point.getY() + ", ");
		}
		stringBuffer.append("]");
		return stringBuffer.toString();
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(file);
		out.writeList(path);
		out.writeInt(brushBlurLevel);
		out.writeInt(brushOpacity);
		out.writeFloat(staticMaskScale);
		out.writeFloat(staticMaskOffsetX);
		out.writeFloat(staticMaskOffsetY);
		out.writeInt(staticMaskFlipV ? 1 : 0);
		out.writeInt(staticMaskFlipH ? 1 : 0);
		out.writeInt(invert ? 1 : 0);
	}

	public static final Parcelable.Creator<ColorSplashPath> CREATOR = new Parcelable.Creator<ColorSplashPath>() {

		@Override
		public ColorSplashPath createFromParcel(Parcel in) {
			return new ColorSplashPath(in);
		}

		@Override
		public ColorSplashPath[] newArray(int i) {
			return new ColorSplashPath[i];
		}
	};

	public static class DeSerializer implements JsonSerializer<ColorSplashPath>, JsonDeserializer<ColorSplashPath> {
        @Override
		public ColorSplashPath deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
			JsonObject jsonObject = json.getAsJsonObject();

			int brushBlurLevel = jsonObject.get("brushBlurLevel").getAsInt();
			int brushOpacity = jsonObject.get("brushOpacity").getAsInt();
			// The TypeToken supplies the generic element type, so each entry is rebuilt as a
			// HistoryItem.
			Vector<HistoryItem> path = context.deserialize(jsonObject.get("path"), new TypeToken<Vector<HistoryItem>>() {}.getType());
			JsonElement fileElement = jsonObject.get("file");
			ColorSplashPath colorSplashPath = new ColorSplashPath(brushBlurLevel, brushOpacity);
			colorSplashPath.setPath(path);
			colorSplashPath.setFile(JsonNull.INSTANCE != fileElement && null != fileElement ? fileElement.getAsString() : null);

			colorSplashPath.setStaticMaskScale(jsonObject.get("staticMaskScale").getAsFloat());
			colorSplashPath.setStaticMaskOffsetX(jsonObject.get("staticMaskOffsetX").getAsFloat());
			colorSplashPath.setStaticMaskOffsetY(jsonObject.get("staticMaskOffsetY").getAsFloat());

			colorSplashPath.setStaticMaskFlipH(jsonObject.get("staticMaskFlipH").getAsBoolean());
			colorSplashPath.setStaticMaskFlipV(jsonObject.get("staticMaskFlipV").getAsBoolean());
			// The invert field has no setter, so the nested class assigns the private field
			// directly.
			colorSplashPath.invert = jsonObject.get("invert").getAsBoolean();
			return colorSplashPath;
		}

        @Override
		public JsonElement serialize(ColorSplashPath src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();
			jsonObject.add("path", context.serialize(src.path, new TypeToken<Vector<HistoryItem>>() {}.getType()));
			jsonObject.addProperty("file", src.file);
			jsonObject.addProperty("brushBlurLevel", src.brushBlurLevel);
			jsonObject.addProperty("brushOpacity", src.brushOpacity);

			jsonObject.addProperty("staticMaskScale", src.staticMaskScale);
			jsonObject.addProperty("staticMaskOffsetX", src.staticMaskOffsetX);
			jsonObject.addProperty("staticMaskOffsetY", src.staticMaskOffsetY);

			jsonObject.addProperty("staticMaskFlipH", src.staticMaskFlipH);
			jsonObject.addProperty("staticMaskFlipV", src.staticMaskFlipV);

			jsonObject.addProperty("invert", src.invert);

			return jsonObject;
		}
    }
}
