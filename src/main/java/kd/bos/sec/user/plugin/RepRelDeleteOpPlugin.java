/*
 * Delete operation for reporting relations: it loads the superior position, position and report
 * type fields onto each entity and registers a RepRelDeleteValidator, passing along the
 * operation's "source" variable.
 */
package kd.bos.sec.user.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 删除汇报关系插件。
 */
public class RepRelDeleteOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SUPERIOR_POSITION = "superiorposition";
    private static final String REPORT_TYPE = "reporttype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These are the three fields RepRelDeleteValidator reads from each relation.
        e.getFieldKeys().add(SUPERIOR_POSITION);
        e.getFieldKeys().add("position");
        e.getFieldKeys().add(REPORT_TYPE);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Null when the operation carries no source variable.
        String sources = this.getOption().getVariableValue("source", null);
        RepRelDeleteValidator repRelDeleteValidator = new RepRelDeleteValidator();
        // A non-null source lets the validator allow deleting relations of the preset report type.
        repRelDeleteValidator.setSource(sources);
        e.addValidator(repRelDeleteValidator);
    }
}
