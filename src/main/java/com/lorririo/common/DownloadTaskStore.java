/*
 * Keeps download tasks on disk under the video save path, one folder per task id. Each folder
 * holds <id>.json with the task's fields, a temporary <id>.back, and part files named
 * <id>_<n>.mp4. loadAllTasks treats each entry of the base folder as an id and loads it through
 * loadTask, which drops tasks of another platform category and, unless the status is 3, recomputes
 * the downloaded size from the part files. saveTask, which updatePartPaths also calls, writes the
 * json back through the backup file.
 */
package com.lorririo.common;

import com.lorririo.application.App;
import com.lorririo.model.DownloadTask;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.PlayItemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTaskStore {
	
	public static String getTaskJsonPath(String fileId){
		
		// Paths are joined by plain concatenation, so the save path must end with "/": base "/v/"
		// and id "abc" give "/v/abc/abc.json".
		return getBaseDir()+fileId+"/"+fileId+".json";
	}
	public static String getTaskBackupPath(String fileId){
		
		return getBaseDir()+fileId+"/"+fileId+".back";
	}
	public static String getPartPath(String fileId,int num){
		
		// Parts count from 0, so part 2 of "abc" is "abc_2.mp4" inside the task folder.
		return getBaseDir()+fileId+"/"+fileId+"_"+num+".mp4";
	}
	
	public static String getTaskDir(String fileId){
		
		return getBaseDir()+fileId;
	}
	
	public static List<DownloadTask> loadAllTasks() {
		List<DownloadTask> taskList = new ArrayList<DownloadTask>();
		File dir = new File(getBaseDir());
		if(!dir.exists()){
			return taskList;
		}
		String[] taskIds = dir.list();
		// dir.list() returns null on an I/O error; both that and an empty folder give an empty
		// list.
		if(taskIds == null || taskIds.length <= 0){
			return taskList;
		}
		for (String fileId : taskIds) {
			DownloadTask task = loadTask(fileId);
			if(task == null){
				continue;
			}
			taskList.add(task);
		}
		return taskList;
	}
	
	// Writes to the backup file first, then replaces the task json with it.
	public synchronized static void saveTask(DownloadTask task){
		JSONObject json = taskToJson(task);
		// A missing or very short json, under 10 characters, is never written.
		if(json == null || json.toString().length() < 10){
			return ;
		}
		FileOutputStream fos = null;
		try {
			String backup = getTaskBackupPath(task.getId());
			fos = new FileOutputStream(backup,false);
			fos.write(json.toString().getBytes());
			fos.flush();
			fos.close();
			File backupFile = new File(backup);
			// The json is replaced only once the backup holds more than 10 bytes, so a failed
			// write leaves the previous json in place; the target is deleted before the rename.
			if(backupFile.exists() && backupFile.length() > 10){
				File realFile = new File(getTaskJsonPath(task.getId()));
				realFile.delete();
				backupFile.renameTo(realFile);
			}
		} catch (Exception e) {
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	public static DownloadTask loadTask(String fileId){
		File jsonFile = new File(getTaskJsonPath(fileId));
		if(!jsonFile.exists()){
			return null;
		}
		// Files under 10 bytes count as missing, the same limit saveTask uses.
		int fileLen = (int) jsonFile.length();
		if(fileLen < 10){
			return null;
		}
		byte[] jsonBuffer = new byte[fileLen];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(jsonFile);
			fis.read(jsonBuffer,0,fileLen);
			fis.close();
			
			DownloadTask task = taskFromJson(new String(jsonBuffer));
			if(task == null){
				return null;
			}
			// Tasks saved under a different platform type are hidden.
			if(task.getCategory() != App.getInstance().getPlatformType()){
				return null;
			}
			// Status 3 skips the refresh and keeps its stored sizes and progress.
			if(task.getStatus() == 3){
				return task;
			}
			
			return refreshTotalSize(fileId,task);
		} catch (Exception e) {
			e.printStackTrace();
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return null;
	}
	private static DownloadTask refreshTotalSize(String fileId,DownloadTask task) {
		// Statuses 1 and 4 are reset to 0 on load; all other statuses are kept.
		if(task.getStatus() == 1 || task.getStatus() == 4){
			task.setStatus(0);
		}
		long sumSize = 0;
		// Only parts before currentPart are summed: with currentPart 2 and parts of 100 and 50
		// bytes, the downloaded size becomes 150.
		for(int i=0; i < task.getCurrentPart(); i++){
			File partFile = new File(getPartPath(fileId,i));
			sumSize += partFile.length();
		}
		task.setDownloadedSize((int) sumSize);
		task.setProgress(0);
		return task;
	}
	
	public static void deleteTask(String fileId){
		File dir = new File(getBaseDir()+fileId);
		if(dir.exists()){
			// Only files directly inside the folder are deleted, and the folder itself is removed
			// only if that leaves it empty.
			File[] fileList = dir.listFiles();
			if(fileList != null && fileList.length > 0){
				for (File file : fileList) {
					file.delete();
				}
			}
			dir.delete();
		}
	}
	
	public static void updatePartPaths(DownloadTask task){
		List<PlayItemInfo> partList = task.getItems().getItems();
		// The items list must hold at least partCount entries; each part's url is set to its local
		// path, and the file is recreated empty.
		for(int i=0;i<task.getPartCount();i++){
			partList.get(i).setUrl(DownloadTaskStore.getPartPath(task.getId(),i));
			DownloadTaskStore.createFile(partList.get(i).getUrl());
		}
		DownloadTaskStore.saveTask(task);
	}
	
	public static void createFile(String path){
		// The path must contain "/", otherwise substring receives -1 and throws.
		String dirPath = path.substring(0,path.lastIndexOf("/"));
		File dir = new File(dirPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		File partFile = new File(path);
		// An existing file is deleted and recreated empty, so any data already in it is lost.
		if(partFile.exists()){
			partFile.delete();
		}
		try {
			partFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static DownloadTask taskFromJson(String json){
		if(json == null || json.length() == 0){
			return null;
		}
		try {
			DownloadTask task = new DownloadTask();
			JSONObject jsonObject = new JSONObject(json);
			task.setId(jsonObject.getString("id"));
			task.setTitle(jsonObject.getString("title"));
			task.setPublished(jsonObject.getString("published"));
			task.setDuration(jsonObject.getString("duration"));
			task.setThumbnail(jsonObject.getString("thumbnail"));
			task.setTotalSize(jsonObject.getInt("total_size"));
			task.setDownloadedSize(jsonObject.getInt("down_size"));
			task.setStatus(jsonObject.getInt("status"));
			
			task.setCategory(jsonObject.getInt("category"));
			task.setDefinition(jsonObject.getInt("definition"));
			// num_position holds partCount and cur_position holds currentPart; a missing key
			// throws JSONException, and the task then loads as null.
			task.setPartCount(jsonObject.getInt("num_position"));
			task.setCurrentPart(jsonObject.getInt("cur_position"));
			task.setItems(JsonUtils.parseResults(jsonObject.getString("controlAttr"), task.getId()));
			
			return task;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static JSONObject taskToJson(DownloadTask task){
		if(task == null){
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("id", task.getId());
			json.put("title", task.getTitle());
			json.put("published", task.getPublished());
			json.put("duration", task.getDuration());
			json.put("thumbnail", task.getThumbnail());
			json.put("total_size", task.getTotalSize());
			json.put("down_size", task.getDownloadedSize());
			json.put("status", task.getStatus());
			
			json.put("category", task.getCategory());
			json.put("definition", task.getDefinition());
			json.put("num_position", task.getPartCount());
			json.put("cur_position", task.getCurrentPart());
			
			// The items go under controlAttr and are read back with getString and
			// JsonUtils.parseResults.
			json.put("controlAttr",JsonUtils.toResultsJson(task.getItems()));
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static String getBaseDir() {
		return App.getSettings().getVideoSavePath();
	}
}
