/*
 * Deletes and measures file trees, copies bundled assets to the matching path under external
 * storage, copies between two file-system paths, and checks that two listings hold the same file
 * names. The copy helpers recurse through their directory variant and end in copyFile or
 * copyFileFromAssets, which stream bytes in 1024-byte chunks. A directory is created before its
 * children are copied, so their output streams have a parent. Caught exceptions are logged or
 * printed rather than thrown.
 */
package com.peldevik.scrollperf.util;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils
{
		
	/**
	 * Works depth-first because a directory can only be deleted once it is empty. A missing path
	 * does nothing, and the results of delete are not checked.
	 */
	public static void removeDirectoryRecursively(String dirName)
	{
		File dirObject = new File(dirName);
		if (dirObject.exists())
		{
			if (!dirObject.isDirectory())
			{
				dirObject.delete();
			}
			else
			{
				// get list of child files
				File[] allFiles = dirObject.listFiles();
				// listFiles returns null when the directory cannot be read; then no children are
				// removed.
				if (allFiles != null)
				{
					for (int nFile = 0; nFile < allFiles.length; nFile++)
					{
						// remove files and subdirectories too
						removeDirectoryRecursively(allFiles[nFile]
								.getAbsolutePath());
					}
				}

				if (dirObject.exists())
				{
					// finally remove this directory
					dirObject.delete();
				}
			}
		}

	}

	/**
	 * Sums the lengths of all regular files below root, and a path that is neither a file nor a
	 * listable directory adds 0. For example, a folder with a 100-byte file and a subfolder
	 * holding a 50-byte file gives 150.
	 */
	public static long getDirSize(File root)
	{
		long size = 0;
		if (root.isFile())
		{
			size = root.length();
		}
		else
		{

			File[] lsFiles = root.listFiles();
			if (lsFiles != null)
			{
				for (File file : lsFiles)
				{
					size += getDirSize(file);
				}
			}
		}
		return size;
	}
	
	public static void copyFileOrDirFromAssets(AssetManager assetManager, String filename) {

		try {
			String images[] = assetManager.list(filename);
			// AssetManager.list returns no entries for a file, so that case is copied as a single
			// file.
			if (images.length == 0) {
				//this is a file

				copyFileFromAssets(assetManager, filename);
			} else {
				//this is a folder

				String fullPath = Environment.getExternalStorageDirectory()
						.toString()
						+ "/" + filename;
				Log.i("tag", "path = "+fullPath);
				File dir = new File(fullPath);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Log.i("tag", "could not create dir " + fullPath);
					}
				} else {
					

					Log.i("tag", "dir already exists");
				}

				// Child paths are relative to the asset root. At root "" no prefix is added, and
				// otherwise the prefix is the parent path plus "/". So "images" with entry "a.jpg"
				// recurses on "images/a.jpg", which is written to the external storage root plus
				// "/images/a.jpg".
				for (int i = 0; i < images.length; ++i) {
					String p = "";
					if (filename.equals(""))
						p = "";
					else
						p = filename + "/";

					copyFileOrDirFromAssets(assetManager, p + images[i]); 
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}

	}
	
	/**
	 * finalDestination names the copy of this entry itself, not a parent folder. Copying "/a/x"
	 * that holds "f" to "/b/y" creates "/b/y" and copies "/a/x/f" to "/b/y/f". listFiles gives
	 * null for a plain file, which sends it to copyFile.
	 */
	public static void copyFileOrDirRecursively(String filename, String finalDestination) {
		System.out.println("copyFileOrDirRecursively from "+filename);
		if (!new File(filename).exists()){
			System.out.println("file doesn't exist "+filename);
		}else{
			File list[] = new File(filename).listFiles();
			if (list == null || list.length == 0) {
				//this is a file
				copyFile(filename, finalDestination);
			} else {
				//this is a folder
				String dirPath = finalDestination;
				
				Log.i("tag", "to = "+dirPath);
				
				File dir = new File(dirPath);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Log.i("tag", "could not create dir " +dirPath);
					}
				} else {

					Log.i("tag", "dir already exists");
				}
				
						
				for (int i = 0; i < list.length; ++i) {	
					copyFileOrDirRecursively(list[i].getAbsolutePath(), dirPath + "/" + list[i].getName());
				}		
			}
		}
	}


	/**
	 * An existing destination is truncated and overwritten. Any exception is logged with the
	 * destination path, and the method returns normally.
	 */
	public static void copyFile(String srcFile, String dstFile) {
		try {
			InputStream in = new FileInputStream(srcFile);
			OutputStream out = new FileOutputStream(dstFile);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of "+dstFile);
			Log.e("tag", "Exception in copyFile() "+e.toString());
		}

	}

	public static void copyFileFromAssets(AssetManager assetManager, String fileName) {

		String newFileName = null;
		try {
			InputStream in = assetManager.open(fileName);

			// The target mirrors the asset path under the external storage root, so its parent
			// folders must already exist; copyFileOrDirFromAssets creates them before recursing.
			newFileName = Environment.getExternalStorageDirectory().toString()
					+ "/" + fileName;

			OutputStream out = new FileOutputStream(newFileName);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}

			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of "+newFileName);
			Log.e("tag", "Exception in copyFile() "+e.toString());
		}

	}

	/**
	 * Returns true when requiredFolder cannot be listed, for example when it is absent. Otherwise
	 * it returns true only when the folder's entry names equal the entries of assetFolder exactly.
	 */
	public static boolean checkForCollateral(AssetManager am,String requiredFolder, String assetFolder) {
		boolean result = false;
		File imageFolder = new File(requiredFolder);
		File[] deviceFileList = imageFolder.listFiles();
		String[] assetFileList = null;
		
		if (deviceFileList == null)
			return true;

		// keep only the file names
		for (int i = 0; i < deviceFileList.length; i++){
			String[] temp = deviceFileList[i].toString().split("/");
			// Keeps the last "/" segment so device entries compare as bare names: "/mnt/img/a.jpg"
			// becomes "a.jpg".
			deviceFileList[i] = new File(temp[temp.length-1]);
		}
		try {
			assetFileList = am.list(assetFolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		File[] requiredFileList = new File[assetFileList.length];
		for (int i = 0; i < assetFileList.length; i++){
			requiredFileList[i] = new File(assetFileList[i]);
		}
		
		System.out.println("inside checkForCollateral, requiredFileList "+requiredFileList.length +" deviceFileList "+deviceFileList.length);
		Arrays.sort(deviceFileList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return String.valueOf(lhs.getName()).compareTo(rhs.getName());
			}
		});
		Arrays.sort(requiredFileList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return String.valueOf(lhs.getName()).compareTo(rhs.getName());
			}
		});
		// Both arrays now hold bare-name Files sorted by name, so File.equals compares names
		// position by position, and a length difference gives false.
		result = Arrays.equals(deviceFileList, requiredFileList);

		return result;
	}

	/**
	 * Returns true when neither folder can be listed and false when exactly one can. Otherwise it
	 * returns true only when both hold the same names.
	 */
	public static boolean compareCollaterals(String currentFolder,String goldenFolder) {
		boolean fileMatch = true;
		File currentFolderFile = new File(currentFolder);
		File[] currentFileList = currentFolderFile.listFiles();

		File goldenFolderFile = new File(goldenFolder);
		File[] goldenFileList = goldenFolderFile.listFiles();

		//means both are null
		if (goldenFileList == null && currentFileList == null) {
			fileMatch = true;
		}else if (goldenFileList == null && currentFileList != null ||
				goldenFileList != null && currentFileList == null){
			fileMatch = false;
		}else{
			//means both are not null; keep only the file names of the current folder
			for (int i = 0; i < currentFileList.length; i++){
				String[] temp = currentFileList[i].toString().split("/");
				currentFileList[i] = new File(temp[temp.length-1]);
			}
			System.out.println("inside checkForCollateral, goldenFileList "+goldenFileList.length +" deviceFileList "+currentFileList.length);
			Comparator<File> fileComparator = new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return String.valueOf(lhs.getName()).compareTo(rhs.getName());
				}
			};
			//sort the file list, then compare them
			Arrays.sort(currentFileList, fileComparator);
			Arrays.sort(goldenFileList, fileComparator);		

			System.out.println("equals ? "+Arrays.equals(currentFileList, goldenFileList));
			// The length check comes first so the pairwise loop never indexes past the shorter
			// array. The golden entries keep full paths, but getName compares only the last
			// segment on both sides.
			if (currentFileList.length != goldenFileList.length){
				fileMatch = false;
			}
			if (fileMatch){
				for (int i = 0; i < currentFileList.length; i++){
					if (!currentFileList[i].getName().equals(goldenFileList[i].getName())){
						fileMatch = false;
						break;
					}

				}
			}
			System.out.println("fileMatch ? "+fileMatch);
		}
		return fileMatch;

	}
}
