/*
 * Backs up and restores the stock database through the base backup service. initBackup registers
 * only the stock.db file rather than the whole data partition. On restore, determineAction lets
 * only that file overwrite the local copy.
 */
package com.htc.dcs.service.stock;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.htc.util.backup.BackupRestoreService;

public class StockDBBackupRestoreService extends BackupRestoreService {

    private final String TAG = "StockDBBackupRestoreService";
    /**
     * Must equal the file name StockProvider opens, or the backup would cover a different file.
     */
    private static final String sDatabaseName = "stock.db";
    private static final int DATABASE_VERSION = 1;

    public StockDBBackupRestoreService() {
        super();
    }

    @Override
    public void initBackup() {
        // With whole-partition backup turned off, only files added through addExtraFile are saved.
        mBackupWholeDataPartition = false;
        addExtraFile(getDatabasePath(sDatabaseName).getPath());
    }

    @Override
    public ActionType determineAction(String model, String version, String file) throws Exception {
        // Only the file name decides; model and version are ignored, so a path ending in stock.db
        // is overwritten while stock.db-journal is skipped.
        return (file.endsWith(sDatabaseName))
                ? ActionType.OVERWRITE : ActionType.SKIP;
    }


    @Override
    public void convertData(String model, String version, String filename) throws Exception {

    }

    private void closeCursor(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                Log.e(TAG, "Close Cursor Error: " + e.getMessage());
            }
        }
    }

    private void closeDB(SQLiteDatabase dbHandler) {
        if (dbHandler != null && dbHandler.isOpen()) {
            try {
                dbHandler.close();
            } catch (Exception e) {
                Log.e(TAG, "Close Databases Error: " + e.getMessage());
            }
        }
    }

}
