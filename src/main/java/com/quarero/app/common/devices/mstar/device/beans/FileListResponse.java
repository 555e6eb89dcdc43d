/*
 * Turns a file-list XML reply into MediaFile entries, keeping only file elements that have a
 * format child and a video or picture extension. Each entry gets a download URL from DeviceKit's
 * HTTP prefix, a thumbnail URL, size, time and a whole-second duration. status is always set OK.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;

import com.quarero.app.mstar.device.DeviceKit;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileListResponse extends DeviceResponse {
	public List<MediaFile> list;

	private boolean isAllowedFile(String name) {
		final String[] FORMAT_ARRAY = { ".MOV", ".TS", ".MP4", ".JPG", ".JPEG", };
		boolean result = false;
		String tempName = name.toUpperCase();
		for (String str : FORMAT_ARRAY) {
			if (tempName.endsWith(str)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void parse(String raw) {
		this.status = TIMA_ERROR_OK;
		list = new ArrayList<MediaFile>();
		for (Element file : Jsoup.parse(raw).getElementsByTag("file")) {
			String path = firstElementTextByTag(file, "name");
			String size = firstElementTextByTag(file, "size");
			String time = firstElementTextByTag(file, "time");
			Element formatNode = firstElementByTag(file, "format");
			if (formatNode != null) {
				String duration = formatNode.attr("time");
				String resolution = formatNode.text();
				MediaFile mf = new MediaFile();
				mf.path = path;
				mf.url = DeviceKit.getHttpPrefix() + path;
				mf.name = FilenameUtils.getName(path);
				String check = mf.name.toUpperCase();
				if (isAllowedFile(check)) {
					// String.replace swaps every "SD", so a path "/SD/Normal/a.MOV" gets a thumb
					// ending "/thumb/Normal/a.MOV"; an MP4 matches neither branch and its thumb is
					// not set.
					if (check.endsWith(".MOV") || check.endsWith(".TS")) {
						if (mf.url.contains("SD")) {
							mf.thumb = mf.url.replace("SD", "thumb");
						} else {
							mf.thumb = DeviceKit.getHttpPrefix() + "/thumb" + path;
						}
					} else if (check.endsWith(".JPG") || check.endsWith(".JPEG")) {
						mf.thumb = mf.url;
					}
				} else {
					continue;
				}
				try {
					mf.size = Integer.parseInt(size);
				} catch (Exception e) {
					mf.size = 0;
					e.printStackTrace();
				}
				mf.time = time;
				try {
					// The fraction is truncated, so "59.9" gives 59; a missing or bad duration
					// gives -1, while a bad size gives 0.
					mf.duration = (int) Float.parseFloat(duration);
				} catch (Exception ex) {
					mf.duration = -1;
				}
				list.add(mf);
			}

		}
	}
}
