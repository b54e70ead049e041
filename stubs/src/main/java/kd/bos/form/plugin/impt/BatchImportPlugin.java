// Stand-in for the host's BatchImportPlugin: the import engine's plug-in; the engine hands it the parsed rows in beforeSave before it saves them.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {

    /** The engine's step before saving: gives beforeSave its own list of the rows; those left in it are the ones saved. */
    public List<ImportBillData> importRows(List<ImportBillData> billdatas, ImportLogger logger) {
        List<ImportBillData> rows = new ArrayList<>(billdatas);
        beforeSave(rows, logger);
        return rows;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
