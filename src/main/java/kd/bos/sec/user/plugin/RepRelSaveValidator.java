/*
 * Checks a batch of report-relation rows before they are saved and adds an error message to each
 * offending row instead of throwing. validate runs three passes that share one map of report type
 * id to position id to row, and only the first pass fills it. validateData checks rows against
 * earlier rows of the same batch: locked position or type on stored records, self or circular
 * superiors, a second root, and duplicate positions. validatorMutualSuperiors then checks the
 * admitted rows against the stored relations of the same report types, and validateDataBase checks
 * them against stored rows that hold the same positions. Rows that fail the change or superior
 * checks are kept out of the map, so the later passes never see them.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RepRelSaveValidator  extends AbstractValidator {

    private final static String REPORT_TYPE = "reporttype";

    private final static String REPORT_TYPE_NAME = "reporttype.name";

    private final static String POSITION_NUMBER = "position.number";

    private final static String SUPERIOR_POSITION = "superiorposition";

    private final static String POSITION = "position";
    private final static String BOS_REPORT_RELATION = "bos_reportrelation";
    private final static String POSITION_ID = "position.id";
    private final static String SUPERIOR_POSITION_ID = "superiorposition.id";
    private final static String REPORT_TYPE_ID = "reporttype.id";

    @Override
    public void validate() {
        //<汇报类型id,<岗位id,行数据>>
        Map<Long,Map<Long,ExtendedDataEntity>> reportRelationMap = new HashMap<>();

        // Must run first: it is the only step that fills reportRelationMap, and both later passes
        // read nothing else from the batch.
        validateData(reportRelationMap);

        validatorMutualSuperiors(reportRelationMap);

        validateDataBase(reportRelationMap);
    }

    /**
     * Walks this.dataEntities in order and keeps a second map of type to position to superior id,
     * with 0 marking a root, for admitted rows only. Each row is therefore compared only with
     * earlier rows of the batch, and the first row of a type always passes the cycle and root
     * checks.
     */
    private void validateData(Map<Long,Map<Long,ExtendedDataEntity>> reportRelationMap) {
        //<汇报类型id,<岗位id,<上级岗位id|0（最高级）>>>
        Map<Long,Map<Long,Long>> existsReportRelationMap = new HashMap<>(reportRelationMap.size());

        //汇报类型+最高岗位唯一性校验：已有根岗位的汇报类型id
        Set<Long> hasRoot=new HashSet<>(8);
        //数据本身相互上级岗位存在锁死
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject reportRelationObj = extendedDataEntity.getDataEntity();
            DynamicObject superiorPositionObj = reportRelationObj.getDynamicObject(SUPERIOR_POSITION);
            DynamicObject positionObj = reportRelationObj.getDynamicObject(POSITION);
            DynamicObject reportTypeObj = reportRelationObj.getDynamicObject(REPORT_TYPE);
            // A row without a report type or position gets no check in this pass and never enters
            // either map, so the later passes skip it too.
            if(reportTypeObj==null || positionObj==null){
                continue;
            }
            //修改岗位、类型报错
            boolean isChange=validateIsChange(reportRelationObj,extendedDataEntity);
            //上级岗位校验
            boolean has=validatorSuperiorPosition(extendedDataEntity,existsReportRelationMap,hasRoot);
            // Both checks run before this test, so one row can collect messages from each. A row
            // that fails either check is kept out of both maps.
            if(!has || isChange){
                continue;
            }

            long reportTypeId = reportTypeObj.getLong("id");

            //<岗位，行数据>
            Map<Long, ExtendedDataEntity> positionIdMap = reportRelationMap.computeIfAbsent(reportTypeId, k -> new HashMap<>(dataEntities.length));
            //<岗位，上级岗位>
            Map<Long, Long> superiorIdMap = existsReportRelationMap.computeIfAbsent(reportTypeId, k -> new HashMap<>(dataEntities.length));

            long positionId = positionObj.getLong("id");
            //岗位唯一性校验
            ExtendedDataEntity dataEntity = positionIdMap.get(positionId);
            // A second row for the same position is reported only when its record id differs from
            // the earlier row's. The later row then replaces the earlier one in both maps.
            if (dataEntity != null) {
                //动态实例
                DynamicObject existsRelationObj = dataEntity.getDataEntity();
                //岗位唯一性校验
                validateUnique(extendedDataEntity, existsRelationObj, false);
            }
            positionIdMap.put(positionId,extendedDataEntity);

            //最高层次岗位
            if (null == superiorPositionObj) {
                // Zero stands for "no superior", and validatorMutualSuperiorsDataBase stops its
                // walk there. Adding the type to hasRoot makes any later root row of that type
                // fail.
                superiorIdMap.put(positionId,0L);
                hasRoot.add(reportTypeId);
            }else {
                //上级岗位
                superiorIdMap.put(positionId,superiorPositionObj.getLong("id"));
            }

        }
    }

    /**
     * 修改岗位、类型报错
     * @param reportRelationObj 当前行
     * @return true行数据有报错 false 行数据无报错
     */
    private boolean validateIsChange(DynamicObject reportRelationObj,ExtendedDataEntity extendedDataEntity) {

        // New rows may set any position or type, so only records loaded from the database are
        // checked.
        if(!reportRelationObj.getDataEntityState().getFromDatabase()){
            return false;
        }

        // Matches the column names fpositionid and freporttypeid as substrings of the
        // dirty-property collection's string form. Position is tested first, so a row that changes
        // both gets only the position message.
        String dirtyProperties=reportRelationObj.getDataEntityState().GetDirtyProperties(false).toString();
        if(dirtyProperties.contains("fpositionid")){
            String msg = ResManager.loadKDString("不能修改岗位。", "RepRelSaveValidator_0", "bos-sec-user", new Object[0]);
            addErrorMessage(extendedDataEntity, msg);
            return true;
        }

        if(dirtyProperties.contains("freporttypeid")){
            String msg = ResManager.loadKDString("不能修改汇报类型。", "RepRelSaveValidator_1", "bos-sec-user", new Object[0]);
            addErrorMessage(extendedDataEntity, msg);
            return true;
        }

        return false;
    }

    /**
     * 上级岗位校验
     * @param extendedDataEntity 当前行
     * @param existsReportRelationMap 已校验的数据《汇报类型id,<岗位id,<上级岗位id|0（最高级）>>》
     * @param hasRoot 已校验的数据中存在根岗位的汇报类型id
     * @return boolean
     */
    private boolean validatorSuperiorPosition(ExtendedDataEntity extendedDataEntity,
        Map<Long, Map<Long,Long>> existsReportRelationMap,Set<Long> hasRoot) {
        // Becomes false once any error is added. The self-reference test and the cycle test are
        // independent, so one row can get both messages.
        boolean has=true;
        DynamicObject reportRelationObj = extendedDataEntity.getDataEntity();
        DynamicObject superiorPositionObj = reportRelationObj.getDynamicObject(SUPERIOR_POSITION);
        DynamicObject positionObj = reportRelationObj.getDynamicObject(POSITION);
        DynamicObject reportTypeObj = reportRelationObj.getDynamicObject(REPORT_TYPE);

        long reportTypeId = reportTypeObj.getLong("id");
        long positionID = positionObj.getLong("id");

        // Holds only the rows validateData has admitted so far for this type, and is null before
        // the first one.
        Map<Long, Long> reportRelationMap = existsReportRelationMap.get(reportTypeId);

        if (superiorPositionObj!=null) {
            long superiorPositionID = superiorPositionObj.getLong("id");
            //上级岗位存在自身引用
            if (superiorPositionID == positionID) {
                String msg = String.format(
                    ResManager.loadKDString("%1$s：岗位“%2$s”的上级岗位不能是自身。",
                        "RepRelSaveValidator_2", "bos-sec-user", new Object[0]),
                        reportTypeObj.getString("name"), positionObj.getString("number"));
                addErrorMessage(extendedDataEntity, msg);
                has=false;
            }

            if(!CollectionUtils.isEmpty(reportRelationMap)) {
                //上级岗位存在相互引用
                if (validatorMutualSuperiorsDataBase(existsReportRelationMap, reportTypeId, superiorPositionID,positionID)) {
                    String msg = getMsg(extendedDataEntity.getDataEntity().getDataEntityState().getFromDatabase());
                    addErrorMessage(extendedDataEntity, msg);
                    has=false;
                }
            }
        }else {
            //同一汇报类型最高级岗位唯一性校验
            if (!CollectionUtils.isEmpty(reportRelationMap)&&hasRoot.contains(reportTypeId)) {
                String msg = String.format(ResManager.loadKDString("汇报类型“%1$s“下已存在根岗位，不允许新增根岗位。", "RepRelSaveValidator_3",
                        "bos-sec-user", new Object[0]), reportTypeObj.getString("name"));
                addErrorMessage(extendedDataEntity, msg);
                has=false;
            }
        }

        return has;
    }

    /**
     * 数据库、编辑中数据相互上级岗位存在锁死
     * @param reportRelationMap 编辑中数据《汇报类型id,《岗位id,行数据》》
     */
    private void validatorMutualSuperiors(Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap) {

        // No admitted rows means there is nothing to compare, so no query is made.
        if (reportRelationMap.isEmpty()) {
            return;
        }

        //<汇报类型id,<岗位id,<上级岗位id|0（最高级）>>>
        Map<Long,Map<Long,Long>> existsReportRelationMap = new HashMap<>(reportRelationMap.size());

        QFilter[] qFilter = new QFilter[1];
        qFilter[0] = new QFilter("reporttype.id", "in", reportRelationMap.keySet());
        //从数据库中读取汇报关系
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
                .loadFromCache(BOS_REPORT_RELATION, qFilter);

        Map<Long,DynamicObject> rootIdMap = new HashMap<>(8);

        for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
            long reportTypeId = dynamicObject.getLong(REPORT_TYPE_ID);
            long superiorPositionID = dynamicObject.getLong(SUPERIOR_POSITION_ID);

            if(superiorPositionID==0L) {
                //同类型下已存在根岗位 不允许编辑编辑中新增根岗位
                rootIdMap.put(reportTypeId, dynamicObject);
            }

            long positionID = dynamicObject.getLong(POSITION_ID);

            //<岗位，上级岗位>
            Map<Long, Long> positionIdMap = existsReportRelationMap
                    .computeIfAbsent(reportTypeId, k -> new HashMap<>(dataEntities.length));

            positionIdMap.put(positionID, superiorPositionID);
        }

        //校验
        validatorMutualSuperiors(existsReportRelationMap,reportRelationMap,rootIdMap);
    }

    /**
     * 校验
     * @param existsReportRelationMap 数据库的汇报关系 《汇报类型id,<岗位id,上级岗位id|0（最高级）>>
     * @param reportRelationMap 编辑中的汇报关系《汇报类型id,<岗位id,行数据>>
     * @param rootIdMap 数据库存在的根岗位<汇报类型id，行数据>
     */
    private void validatorMutualSuperiors(Map<Long, Map<Long, Long>> existsReportRelationMap,
        Map<Long,Map<Long,ExtendedDataEntity>> reportRelationMap,Map<Long,DynamicObject> rootIdMap) {

        // For each admitted row, a root passes only if its type has no stored root or the stored
        // root is the same record. A non-root row is checked for a cycle through stored links, and
        // then the top of its chain through batch rows must be anchored in stored data.
        for (Map.Entry<Long, Map<Long, ExtendedDataEntity>> entry : reportRelationMap.entrySet()) {
            long reportTypeId = entry.getKey();

            //<岗位id,行数据>
            Map<Long, ExtendedDataEntity> positionIdMap = entry.getValue();

            // Collects, per report type, the position of each batch root that getTopLevelPosition
            // reaches. Only the first element is compared later.
            List<Long> rootId = new ArrayList<>(1);

            for (Map.Entry<Long, ExtendedDataEntity> entryMap : positionIdMap.entrySet()) {
                ExtendedDataEntity positionDE = positionIdMap.get(entryMap.getKey());
                DynamicObject reportTypeObj = positionDE.getDataEntity().getDynamicObject(REPORT_TYPE);
                DynamicObject superiorPositionObj = positionDE.getDataEntity().getDynamicObject(SUPERIOR_POSITION);

                //无上级岗位
                if(superiorPositionObj==null){
                    if(rootIdMap.get(reportTypeId)==null) {
                        continue;
                    }

                    DynamicObject dynamicObject = rootIdMap.get(reportTypeId);
                    long id = dynamicObject.getLong("id");
                    // Compares record ids, not position ids. Editing the stored root itself
                    // passes, while a new record or a different record is rejected.
                    if(id!=positionDE.getDataEntity().getLong("id")) {
                        String msg = String.format(ResManager.loadKDString("汇报类型“%1$s”下已存在根岗位，不允许新增根岗位。", "RepRelSaveValidator_4", "bos-sec-user", new Object[0])
                                , reportTypeObj.getString("name"));
                        addErrorMessage(positionDE, msg);
                    }
                    continue;
                }

                long superiorPositionID = superiorPositionObj.getLong("id");
                //上级岗位存在相互引用（来自数据库）
                if (validatorMutualSuperiorsDataBase(existsReportRelationMap, reportTypeId, superiorPositionID,entryMap.getKey())) {
                    String msg = getMsg(positionDE.getDataEntity().getDataEntityState().getFromDatabase());
                    addErrorMessage(positionDE, msg);
                }

                // Example: batch rows C→B and B→A, with A not in the batch. Starting from C's
                // superior B, the walk moves to A, which has no batch row, so A is returned and
                // must be a stored position of the type.
                long superiorPositionId = getTopLevelPosition(reportRelationMap, reportTypeId,superiorPositionID,rootId);

                if(!validatorIsExistSuperiorReportRelation(existsReportRelationMap,rootIdMap,rootId,reportTypeId,superiorPositionId)) {
                    //不存在上级岗位的汇报关系
                    addErrorMsg(reportTypeObj, positionDE);
                }
            }
        }
    }

    /**
     * 上级岗位存在相互引用
     * @param existsReportRelationMap 汇报关系《汇报类型id,<岗位id,<上级岗位id|0（最高级）>>》
     * @param reportTypeId 汇报类型id
     * @param superiorPositionID 上级岗位id
     * @param positionID 岗位id
     * @return boolean true 存在 false 不存在
     */
    private boolean validatorMutualSuperiorsDataBase(Map<Long, Map<Long, Long>> existsReportRelationMap,
        long reportTypeId, long superiorPositionID,long positionID) {
        // Follows superior links in the map from superiorPositionID upward and returns true once a
        // link points at positionID. The walk ends at 0 or at a position missing from the map.
        // Example: with {10:20, 20:30, 30:0}, positionID 30 and superior 10, 10 leads to 20 and 20
        // leads to 30, so the result is true. With positionID 40 the walk reaches 0 and the result
        // is false.
        if(existsReportRelationMap.isEmpty() || null==existsReportRelationMap.get(reportTypeId)){
            return  false;
        }

        boolean has=false;

        if(null!=existsReportRelationMap.get(reportTypeId).get(superiorPositionID)){
            long superId=existsReportRelationMap.get(reportTypeId).get(superiorPositionID);
            if(superId!=0L && superId!=positionID){
                has=validatorMutualSuperiorsDataBase(existsReportRelationMap,reportTypeId,superId,positionID);
            }
            //相互引用
            if(superId!=0L && superId==positionID){
                has=true;
            }
        }

        return has;
    }

    /**
     * 获取最高级岗位
     * @param reportRelationMap 编辑中的汇报关系《汇报类型id,<岗位id,行数据>>
     * @param reportTypeId 汇报类型id
     * @param superiorPositionID 上级岗位id
     * @param rootId 根岗位
     * @return long 最高级岗位id
     */
    private long getTopLevelPosition(Map<Long, Map<Long, ExtendedDataEntity>> reportRelationMap,
         long reportTypeId, long superiorPositionID,List<Long> rootId) {
        // The type's map is always present here, because callers pass types taken from
        // reportRelationMap itself. The walk follows superiors through batch rows only and returns
        // the first id that has no batch row. If it instead reaches a batch root, it adds that
        // root's position to rootId and returns 0.
        ExtendedDataEntity extendedDataEntity = reportRelationMap.get(reportTypeId)
                .get(superiorPositionID);

        if(extendedDataEntity==null) {
            return superiorPositionID;
        }

        DynamicObject superiorPositionObj = extendedDataEntity.getDataEntity()
                .getDynamicObject(SUPERIOR_POSITION);

        if(superiorPositionObj!=null) {
            superiorPositionID = superiorPositionObj.getLong("id");

            return getTopLevelPosition(reportRelationMap, reportTypeId, superiorPositionID,rootId);
        }

        rootId.add(extendedDataEntity.getDataEntity().getDynamicObject(POSITION).getLong("id"));

        return 0L;
    }

    /**
     * 不存在上级岗位的汇报关系
     * @param existsReportRelationMap 数据库的汇报关系《汇报类型id,<岗位id,<上级岗位id|0（最高级）>>》
     * @param rootIdMap 数据库存在的根岗位<汇报类型id，行数据>
     * @param rootId 根岗位
     * @param reportTypeId 汇报类型id
     * @param superiorPositionId 最高级岗位id
     * @return boolean true 存在 false 不存在
     */
    private boolean validatorIsExistSuperiorReportRelation(Map<Long, Map<Long, Long>> existsReportRelationMap,
        Map<Long, DynamicObject> rootIdMap,List<Long> rootId, long reportTypeId, long superiorPositionId) {

        // A nonzero top position passes only if it is a stored position of the same report type.
        if(superiorPositionId!=0L) {
            if(existsReportRelationMap.get(reportTypeId)==null) {
                return false;
            }
            return existsReportRelationMap.get(reportTypeId).get(superiorPositionId) != null;
        }

        // The chain ended at a batch root and the type has no stored relations, so the batch
        // starts a new tree and passes.
        if(existsReportRelationMap.get(reportTypeId)==null){
            return true;
        }

        DynamicObject dynamicObject=rootIdMap.get(reportTypeId);

        long positionId=dynamicObject.getDynamicObject(POSITION).getLong("id");

        // Otherwise the batch root must be the stored root's position. Only the first root
        // collected for the type is compared, and the Long is unboxed for the comparison.
        return rootId.get(0)==positionId;
    }

    /**
     * For each report type, loads stored relations of that type that hold any position in the
     * batch. Each match is paired with its batch row by position id.
     */
    private void validateDataBase(Map<Long,Map<Long,ExtendedDataEntity>> reportRelationMap) {

        if (reportRelationMap.isEmpty()) {
            return;
        }

        //<汇报类型id, <岗位id, 行数据>>
        for (Map.Entry<Long, Map<Long, ExtendedDataEntity>> entry : reportRelationMap.entrySet()) {
            //同一汇报类型下的岗位
            QFilter positionFilter = new QFilter(POSITION, "in", entry.getValue().keySet());

            QFilter reportTypeFilter = new QFilter(REPORT_TYPE, "in", entry.getKey());

            QFilter[] filters = {positionFilter, reportTypeFilter};

            String selectFields = "id,position,position.number,reporttype.name,superiorposition";
            Map<Object, DynamicObject> existsRelationMap = BusinessDataServiceHelper
                    .loadFromCache(BOS_REPORT_RELATION, selectFields, filters);

            for(Map.Entry<Object, DynamicObject> dynamicObjectEntry:existsRelationMap.entrySet()) {

                ExtendedDataEntity extendedDataEntity = entry.getValue()
                        .get(dynamicObjectEntry.getValue().getLong(POSITION_ID));

                // Passing true also enables the check that stops a stored root from being edited.
                validateUnique(extendedDataEntity, dynamicObjectEntry.getValue(), true);
            }
        }
    }

    /**
     * isDataBase=false is a batch-to-batch comparison; only the database path can report an edited
     * root.
     */
    private void validateUnique(ExtendedDataEntity extendedDataEntity, DynamicObject existsRelationObj,boolean isDataBase) {
        long id = extendedDataEntity.getDataEntity().getLong("id");
        long existsId = existsRelationObj.getLong("id");
        DynamicObject superiorPositionObj = existsRelationObj.getDynamicObject(SUPERIOR_POSITION);

        // A different record id means another record already holds this position in the type. The
        // message takes the type name from the batch row and the position number from the existing
        // record. A matching id means the row is itself.
        if (id != existsId) {
            Object reportTypeName = extendedDataEntity.getDataEntity().get(REPORT_TYPE_NAME);
            Object positionNumber = existsRelationObj.get(POSITION_NUMBER);
            String msg = String.format(
                ResManager.loadKDString("%1$s：已存在岗位“%2$s”。", "RepRelSaveValidator_6",
                    "bos-sec-user", new Object[0]),
                reportTypeName, positionNumber);
            addErrorMessage(extendedDataEntity, msg);
        } else if (isDataBase && superiorPositionObj==null&&extendedDataEntity.getDataEntity().getDataEntityState().isChanged()) {
            String msg = ResManager.loadKDString("根岗位不允许修改。", "RepRelSaveValidator_7", "bos-sec-user", new Object[0]);
            addErrorMessage(extendedDataEntity, msg);
        }
    }

    /**
     * The first message is used for a record loaded from the database, and the second replaces it
     * for a new record.
     */
    private String getMsg(boolean isFromDataBase){
        String msg = ResManager.loadKDString("不能选择下级岗位作为上级。", "RepRelSaveValidator_8", "bos-sec-user", new Object[0]);
        if(!isFromDataBase){
            msg = ResManager.loadKDString("不能选择上级岗位作为下级。", "RepRelSaveValidator_9", "bos-sec-user", new Object[0]);
        }
        return msg;
    }

    /**
     * Used when a chain's top position has no relation in the row's report type.
     */
    private void addErrorMsg(DynamicObject reportTypeObj, ExtendedDataEntity positionDE) {
        String msg = String.format(ResManager.loadKDString("该上级岗位的汇报关系不存在“%1$s”汇报类型中，无法新增。", "RepRelSaveValidator_5", "bos-sec-user", new Object[0])
                , reportTypeObj.getString("name"));

        addErrorMessage(positionDE, msg);
    }

}
