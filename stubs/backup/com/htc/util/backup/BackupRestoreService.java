/*
 * Stand-in for the device maker's backup library (com.htc.util.backup), which no registry
 * serves. It copies the app's extra files into a backup folder, each under its own absolute
 * path, and copies them back on restore where the app's determineAction allows it. The whole
 * data partition is never copied by this stand-in.
 */
package com.htc.util.backup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class BackupRestoreService extends Service {
    private static final String TAG = "BackupRestoreService";

    public static final String ACTION_BACKUP = "com.htc.util.backup.ACTION_BACKUP";
    public static final String ACTION_RESTORE = "com.htc.util.backup.ACTION_RESTORE";
    /** The backup folder. */
    public static final String EXTRA_FOLDER = "folder";
    /** The device model and app version that made the backup, handed to the app on restore. */
    public static final String EXTRA_MODEL = "model";
    public static final String EXTRA_VERSION = "version";

    public enum ActionType {
        OVERWRITE, SKIP
    }

    protected boolean mBackupWholeDataPartition = true;
    private final ArrayList<String> mExtraFiles = new ArrayList<String>();

    public abstract void initBackup();

    public abstract ActionType determineAction(String model, String version, String file) throws Exception;

    public abstract void convertData(String model, String version, String filename) throws Exception;

    protected void addExtraFile(String file) {
        mExtraFiles.add(file);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Path folder = new File(intent.getStringExtra(EXTRA_FOLDER)).toPath();
        try {
            if (ACTION_BACKUP.equals(intent.getAction())) {
                mExtraFiles.clear();
                initBackup();
                for (String file : mExtraFiles) {
                    copy(new File(file).toPath(), folder.resolve(file.substring(1)));
                }
            } else if (ACTION_RESTORE.equals(intent.getAction())) {
                String model = intent.getStringExtra(EXTRA_MODEL);
                String version = intent.getStringExtra(EXTRA_VERSION);
                List<Path> files;
                try (Stream<Path> walk = Files.walk(folder)) {
                    files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
                }
                for (Path saved : files) {
                    String file = "/" + folder.relativize(saved);
                    if (determineAction(model, version, file) == ActionType.OVERWRITE) {
                        copy(saved, new File(file).toPath());
                        convertData(model, version, file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, intent.getAction() + " failed: " + e);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // written over in place, so that a database the app holds open sees the restored pages
        try (OutputStream out = Files.newOutputStream(to)) {
            Files.copy(from, out);
        }
    }
}
