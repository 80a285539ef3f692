/*
 * Exposes file operations on the app's user-files directory to JavaScript in a WebView, with each
 * bridged method taking a path relative to that directory. Every path-taking method except zipDir,
 * rollUp and rollUpDir first runs its path through resolvePath, which drops ".." segments and
 * prefixes the files root. Writing and appending go through writeToFile, while zipping and
 * trimming are handed on to the shared fileTools helper. Most methods report success to JavaScript
 * as 1 or 0 rather than as a boolean.
 */
package com.zaltenor.jamalert.service;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zaltenor.jamalert.service.logging.TerminalSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class WebAppFileInterface {
	private TerminalSession logger;
	Context context;
	public WebViewController host;

	/**
	 * Reads the activity's static context and terminal, so these must be set before any instance
	 * is built, or logger stays null and error reporting in writeToFile or readLine fails.
	 */
	public WebAppFileInterface(WebViewController host) {
		context = JamalertServiceMainActivity.appContext;
		this.logger = JamalertServiceMainActivity.terminal;
		this.host = host;
		Log.d("Jamalert ", ">>>>>>>WebAppInterfaceFile CONTRUCTOR "+host.pageId+"<<<<<<<<<<<");
	}
	
	
	/**
	 * Returns 1 only when the whole write and both closes succeed, and 0 on any IOException, which
	 * is also logged to the terminal.
	 */
	private int writeToFile(String relPath, boolean append, String msg, boolean timestamp){
		int done=0;
		FileWriter fw = null;
		
		relPath = resolvePath(relPath);
		try {
			fw = new FileWriter(relPath,append);
			BufferedWriter bw = new BufferedWriter(fw);
			if (timestamp){
				Calendar cal = Calendar.getInstance();
				// With timestamp on, a line becomes, for example, "14:05:09  03/11/2024 hello"
				// followed by CRLF.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss  dd/MM/yyyy ");
				msg = sdf.format(cal.getTime()) + msg;
			}
			bw.write(msg+"\r\n");
			bw.close();
            fw.close();
            done=1;
		} catch (IOException e) {
			e.printStackTrace();
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException ignored) {
				}
			}
			logger.sendLine("ERROR : Write error to File="+relPath+"\n");
		}
		return done;
	}

	// Strips parent-directory references so paths stay under the files root
	private static String resolvePath(String relPath) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		// The limit of -1 keeps trailing empty parts, so "a/../b/" becomes "a/b/" and the trailing
		// slash survives.
		for (String part : relPath.split("/", -1)) {
			if (part.equals("..")) continue;
			if (!first) sb.append('/');
			sb.append(part);
			first = false;
		}
		// An empty input yields the files root itself, which totalSpace and usableSpace rely on.
		return JamalertServiceMainActivity.userFilesDir+sb.toString();
	}
	
	@JavascriptInterface
	public static int zipDir(String fromDirPath, String toFileName) {
		return JamalertServiceMainActivity.fileTools.zipFolder(fromDirPath, toFileName);
		
	}
	@JavascriptInterface
	public final String absPath(String relPath){
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		return file.getAbsolutePath();
	}
	
	@JavascriptInterface
	public final int appendLine(String relPath, String msg) {
		return writeToFile(relPath,true,msg,false);
	}
	@JavascriptInterface
	public final int appendLineTS(String relPath, String msg) {
		return writeToFile(relPath,true,msg,true);
	}
	@JavascriptInterface
	public final int delete(String relPath){
		int done=0;
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		done = file.delete() ? 1 : 0;
		return done;
	}
	@JavascriptInterface
	public final void deleteOnExit(String relPath){
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		file.deleteOnExit();
	}

	@JavascriptInterface
	public final int exists(String relPath){
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		return file.exists() ? 1 : 0;
	}

	@JavascriptInterface
	public final long lastModified(String relPath) {
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		// Converts milliseconds to whole seconds; a missing file gives 0.
		return file.lastModified() / 1000;
	}

	@JavascriptInterface
	public final long length(String relPath) {
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		return file.length() ;
	}

	@JavascriptInterface
	public final int mkdir(String relPath) {
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		// Creates only the last directory level and returns 0 if a parent is missing or the
		// directory already exists.
		return file.mkdir() ? 1 : 0;
	}

	@JavascriptInterface
	public final String readLine(String relPath, int lineNo) {// count starts at 0
		String thisLine = null;
		int lineCount = 0;
		FileReader fr;
		relPath = resolvePath(relPath);
		
		try {
			fr = new FileReader(relPath);
			BufferedReader br = new BufferedReader(fr);
			int linesLeft = lineNo;
			do {
				linesLeft--;
				lineCount++;
				thisLine = br.readLine();
			} while (thisLine != null && linesLeft >= 0);
			// On hitting end of file, lineCount is the number of read attempts, one more than the
			// file's line count.
			if (thisLine == null) logger.sendLine("ERROR : Read error of line number (Could be Total Lines+1) ="+lineCount+" (requested="+lineNo+") of File="+relPath+"\n"); // file line count
			br.close();
            fr.close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.sendLine("ERROR : Read error of line number ="+lineNo+" of File="+relPath+"\n");
			thisLine=null;
		}
		return thisLine;
	}

	
	@JavascriptInterface
	public final int rollUp(String relPath,int linesToKeep, int overSize){
		return JamalertServiceMainActivity.fileTools.trimFile(relPath, linesToKeep, overSize);
		
	}

	@JavascriptInterface
	public final int rollUpDir(String relDir,int filesToKeep, int days){
		return JamalertServiceMainActivity.fileTools.trimFiles(relDir, filesToKeep, days);
	}

	@JavascriptInterface
	public final long totalSpace(){
		String relPath = "";
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		return file.getTotalSpace();
	}
	@JavascriptInterface
	public final long usableSpace(){
		String relPath = "";
		relPath = resolvePath(relPath);
		File file = new File(relPath);
		return file.getUsableSpace();
	}
	@JavascriptInterface
	public final int writeLine(String relPath, String msg) {
		return writeToFile(relPath,false,msg,false);
	}
	@JavascriptInterface
	public final int writeLineTS(String relPath, String msg) {
		return writeToFile(relPath,false,msg,true);
	}
	
}
