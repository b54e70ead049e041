/*
 * Save operation for reporting relations: it loads the superior position, position and report type
 * fields and registers a RepRelSaveValidator.
 */
package kd.bos.sec.user.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 汇报关系保存插件。
 */
public class RepRelSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SUPERIOR_POSITION = "superiorposition";
    private static final String REPORT_TYPE = "reporttype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded so they are available on the entities the validator checks.
        e.getFieldKeys().add(SUPERIOR_POSITION);
        e.getFieldKeys().add("position");
        e.getFieldKeys().add(REPORT_TYPE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // A new validator instance is created for each save operation.
        e.addValidator(new RepRelSaveValidator());
    }

}
