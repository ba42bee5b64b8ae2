/*
 * Finds external storage mount points. The default external storage comes first when it is
 * mounted, then the lines of /proc/mounts are filtered to vold block devices, skipping secure,
 * asec, obb, device-mapper and tmpfs mounts. getStorages numbers removable entries from 1 and
 * skips duplicate paths. getSdCardPath returns the first matching mount point that exists, or null
 * when none does.
 */
package com.ixlevia.photostudio.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils {

	public static class StorageInfo {
		public final String path;
		public final boolean readOnly;
		public final boolean removable;
		/**
		 * Numbers removable storages in the order found, starting at 1; non-removable storage gets
		 * -1.
		 */
		public final int number;

		StorageInfo(String path, boolean readOnly, boolean removable, int number) {
			this.path = path;
			this.readOnly = readOnly;
			this.removable = removable;
			this.number = number;
		}

		@Override
		public String toString() {
			return "Storage info, Path = " + path + " readonly: " + readOnly + " removable: " + removable + " number: " + number;
		}
	}

	/**
	 * Returns all available SD-Cards in the system (include emulated)
	 *
	 * @return paths to all available SD-Cards in the system (include emulated)
	 */
	public static List<StorageInfo> getStorages() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		String def_path = Environment.getExternalStorageDirectory().getPath();
		boolean def_path_removable = Environment.isExternalStorageRemovable();
		String def_path_state = Environment.getExternalStorageState();
		// Read-only media still counts as available and is listed with readOnly set.
		boolean def_path_available = def_path_state.equals(Environment.MEDIA_MOUNTED) || def_path_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		boolean def_path_readonly = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

		HashSet<String> paths = new HashSet<String>();
		int cur_removable_number = 1;

		if (def_path_available) {
			paths.add(def_path);
			// Example: a removable default storage gets number 1, so the first card found in
			// /proc/mounts gets 2. A fixed default gets -1, and the first card gets 1.
			list.add(0, new StorageInfo(def_path, def_path_readonly, def_path_removable, def_path_removable ? cur_removable_number++ : -1));
		}

		BufferedReader buf_reader = null;
		try {
			buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = buf_reader.readLine()) != null) {
				// Only lines mentioning vfat or /mnt are split. Each line is parsed as
				// space-separated device, mount point, file system and comma-separated options.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String unused = tokens.nextToken(); // device
					String mount_point = tokens.nextToken(); // mount point
					// The check runs before the rest of the line is parsed, so a mount already
					// listed, such as the default storage, is not added twice.
					if (paths.contains(mount_point)) continue;
					unused = tokens.nextToken(); // file system
					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
					boolean readonly = flags.contains("ro");

					if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec")
							&& !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
						// On legacy storage the mount point is listed even when it does not exist
						// as a file.
						if (LayoutUtils.isLegacyStorage() || new File(mount_point).exists()) {
							paths.add(mount_point);
							list.add(new StorageInfo(mount_point, readonly, true, cur_removable_number++));
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buf_reader != null) {
				try {
					buf_reader.close();
				} catch (IOException ignored) {
				}
			}
		}

		return list;
	}

	public static String getSdCardPath() {
		String sdCardPath = Environment.getExternalStorageDirectory().getPath();
		BufferedReader buf_reader = null;
		try {
			buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = buf_reader.readLine()) != null) {
				// Uses the same filter as getStorages but keeps no set of seen paths and always
				// requires the mount point to exist.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					String unused = tokens.nextToken(); // device
					String mount_point = tokens.nextToken(); // mount point
					unused = tokens.nextToken(); // file system
					List<String> flags = Arrays.asList(tokens.nextToken().split(",")); // flags
					@SuppressWarnings("unused")
					boolean readonly = flags.contains("ro");

					if (line.contains("/dev/block/vold") && !line.contains("/mnt/secure") && !line.contains("/mnt/asec")
							&& !line.contains("/mnt/obb") && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {

						if (new File(mount_point).exists()) {
							return mount_point;
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (buf_reader != null) {
				try {
					buf_reader.close();
				} catch (IOException ignored) {
				}
			}
		}

		return null;
	}
}
