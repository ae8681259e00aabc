/*
 * Downloads the sound files that the server lists into app-private storage, skips files it already
 * has, and shows a progress dialog meanwhile. doInBackground fetches the file list JSON from the
 * given base URL with the headers set through setListenerAndHeaders. It compares that list with
 * the one saved under SOUNDFILE_BACKUP in user_pref, deletes local files that are no longer
 * current, then streams each new or changed file and records it in the backup as soon as it
 * finishes. Progress is counted in bytes against the total size of the pending files.
 * setListenerAndHeaders must be called before execute, because doInBackground reads the headers
 * and onPostExecute calls the listener.
 */
package info.zenberex.fwe.nexuscodeplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SoundFileDownloadTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * Callback with an empty onResult; callers subclass it to receive the task's outcome, which
     * arrives on the UI thread through onPostExecute.
     */
    public static class DownloadListener {
        public void onResult(Boolean result) {}
    }

    private DownloadListener listener;
    private Map<String, String> requestHeaders;
    MainActivity activity = null;
    /**
     * Created in onPreExecute unless it is already set; doInBackground sets its maximum once the
     * download size is known.
     */
    ProgressDialog progressDialog = null;


    /**
     * The activity must be a MainActivity, otherwise the cast throws ClassCastException.
     */
    public SoundFileDownloadTask(Activity activity) {
        this.activity = (MainActivity)activity;
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        String jsonString = "";
        InputStream inStream = null;
        boolean isSucceeded = true;

        final SharedPreferences preferences = activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        HttpURLConnection httpConn = null;
        try {
            // strings[0] is the base URL; the path is appended directly, so the base has to end
            // with '/'.
            URL url = new URL(strings[0] + "game/manageapi/filelist");
            // HTTPコネクションの取得。このオブジェクトは抽象クラスであるため型はHttpURLConnectionでないといけない
            httpConn = (HttpURLConnection)url.openConnection();
            for (String key : requestHeaders.keySet()) {
                httpConn.addRequestProperty(key, requestHeaders.get(key));
            }
            // Set after the custom headers, so it replaces any User-Agent among them with the
            // value saved under USER-AGENT.
            httpConn.setRequestProperty("User-Agent",preferences.getString("USER-AGENT",null));
            httpConn.connect();
            // A non-200 status or an I/O error leaves jsonString empty, and that counts as success
            // below.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                jsonString = activity.readStream(httpConn.getInputStream());
            }
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            if (httpConn != null)
            	httpConn.disconnect();
        }

        // An empty or unparsable list returns true, so a missing list never blocks the caller.
        if (jsonString.length() == 0) {
        	AppUtil.logDebug("ファイルリストが空です");
            return true;
        } else {
        	AppUtil.logDebug("FileList: " + jsonString);

            Type listType = new TypeToken<ArrayList<FileData>>(){}.getType();

            List<FileData> fileDataList = parseFileList(jsonString);

            if(fileDataList == null){
                AppUtil.logDebug("ファイルリストJSON変換エラー");
               return true;
            }

            // ファイルの総サイズの計算
            int fileSizeSum = 0;
            for(FileData fl : fileDataList) {
                // Sizes arrive as strings and are parsed as int; the sum covers every listed file
                // before files already present are subtracted.
                fileSizeSum += Integer.parseInt(fl.size);
            }

            // アップデート可能な音声ファイルを取得
            List<FileData> updateList = new ArrayList<>(fileDataList);

            // Gson returns null for a null string, so on a first run the backup list starts empty.
            String backupJsonText = preferences.getString("SOUNDFILE_BACKUP", null);
            List<FileData> backupFileList = gson.fromJson(backupJsonText, listType);
            if (backupFileList != null) {
                // A backed-up file is kept only when the new list has the same filename and
                // last_modified; that entry is then removed from updateList and its size is
                // subtracted. E.g. files of 100 and 50 bytes with the 50-byte one unchanged leave
                // 100 bytes to download. Backup entries with no match have their local file
                // deleted and are dropped from the backup.
                for(Iterator<FileData> itr = backupFileList.iterator(); itr.hasNext();) {
                    FileData bfd = itr.next();
                    boolean isDelete = true;
                    for (int i =0; i < updateList.size();i++) {
                     FileData fd = updateList.get(i);
                        if (bfd.filename.equals(fd.filename) && bfd.last_modified.equals(fd.last_modified)) {
                            updateList.remove(fd);
                            fileSizeSum -= Integer.parseInt(fd.size);
                            isDelete = false;
                        }
                    }
                    if (isDelete) {
                        activity.deleteFile(bfd.filename);
                        itr.remove();
                    }
                }
            } else {
                backupFileList = new ArrayList<>();
            }

            // リストのバックアップを保存
            SharedPreferences.Editor editor = preferences.edit();
            // The pruned backup is saved before any download, so deleted files stay forgotten even
            // if the downloads fail.
            String backUpFileListJson = gson.toJson(backupFileList);
            editor.putString("SOUNDFILE_BACKUP", backUpFileListJson);
            editor.apply();

            AppUtil.logDebug("ダウンロードサイズ： " + fileSizeSum);
            // When nothing needs downloading, this returns before the dialog's maximum is set.
            if (fileSizeSum == 0) {
                return true;
            } else {
                progressDialog.setMax(fileSizeSum);
            }

            // 音声ダウンロード
            for (FileData fd: updateList) {
                try {
                    final URL fileUrl = new URL(fd.download);
                    final String filename = fd.filename;
                    HttpURLConnection fileDownloadConnection = (HttpURLConnection) fileUrl.openConnection();

                    fileDownloadConnection.connect();

                    if (fileDownloadConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inStream = fileDownloadConnection.getInputStream();
                        DataInputStream dataInStream = new DataInputStream(inStream);
                        FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
                        DataOutputStream dataOutStream = new DataOutputStream(fos);
                        byte[] buff = new byte[1024];
                        for (;;) {
                            int len = dataInStream.read(buff);
                            if (len == -1)
                                break;
                            // Each chunk's byte count, up to 1024, advances the progress bar.
                            publishProgress(len);
                            dataOutStream.write(buff, 0, len);
                        }

                        dataInStream.close();
                        dataOutStream.close();
                        inStream.close();

                        // Each finished file is added to the backup and saved at once, so an
                        // interrupted run skips it next time.
                        backupFileList.add(fd);
                        backUpFileListJson = gson.toJson(backupFileList);
                        editor.putString("SOUNDFILE_BACKUP", backUpFileListJson);
                        editor.apply();
                    } else {
                        // A failed file is remembered, but the loop goes on with the remaining
                        // files.
                        isSucceeded = false;
                    }
                    fileDownloadConnection.disconnect();

                } catch (IOException e) {
                    AppUtil.logDebug("ダウンロードエラー: " + fd.filename);
                    e.printStackTrace();
                    isSucceeded = false;
                }
            }

            // Only a fully successful run replaces the backup with the complete server list.
            if (isSucceeded) {
                backUpFileListJson = gson.toJson(fileDataList);
                editor.putString("SOUNDFILE_BACKUP", backUpFileListJson);
                editor.apply();
            }
        }

        return isSucceeded;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Now Loading...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
        }
        progressDialog.show();
    }


    /**
     * JsonListをパースする
     */
    List<FileData> parseFileList(String jsonString) {

        // Errors are logged and return null, which the caller treats as an empty list;
        // JsonSyntaxException is caught before its superclass JsonParseException, as Java
        // requires.
        Gson gson = new Gson();

        // ファイル一覧
        List<FileData> fileDataList = null;

        try {

        Type listType = new TypeToken<ArrayList<FileData>>(){}.getType();

        // jsonString変換 -> List形式へ
        fileDataList = gson.fromJson(jsonString, listType);

        }
        catch(JsonSyntaxException e) {
            AppUtil.logDebug("Json Convert Error: " + "JsonSyntaxException");
        } catch(JsonParseException e) {
            AppUtil.logDebug("Json Convert Error: " + "JsonParseException");
        }


        return fileDataList;

    }


    @Override
    protected void onProgressUpdate(Integer... size) {
        // size[0] is the byte count of one chunk from publishProgress.
        progressDialog.incrementProgressBy(size[0]);
    }


    @Override
    protected void onPostExecute(Boolean isSucceeded) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Called after the dialog is dismissed; the listener must have been set through
        // setListenerAndHeaders.
        listener.onResult(isSucceeded);
    }

    /**
     * The headers map is kept by reference and read later in doInBackground.
     */
    public void setListenerAndHeaders(DownloadListener dl, Map<String, String> headers) {
        listener = dl;
        requestHeaders = headers;
    }
}
