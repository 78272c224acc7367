/*
 * Hands backup and restore events to the stock database backup service by giving the base receiver
 * that service's class name.
 */
package com.htc.dcs.service.stock;

import com.htc.util.backup.BackupRestoreReceiver;

public class StockDBBackupRestoreEventReceiver extends BackupRestoreReceiver{

    /**
     * @see com.htc.util.backup.BackupRestoreReceiver#getServiceClassName()
     */
    @Override
    protected String getServiceClassName() {
        return "com.htc.dcs.service.stock.StockDBBackupRestoreService";
    }

}
