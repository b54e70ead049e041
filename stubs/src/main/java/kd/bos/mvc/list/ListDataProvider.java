// Stand-in for the host's ListDataProvider: reads a list's rows: the entity's objects matching the list's filters (or flat query
// rows of the list's columns), one page at a time.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    String entityId;
    String columns;
    String orderBy;
    QFilter[] filters = new QFilter[0];
    private final QueryResult queryResult = new QueryResult();

    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all;
        if (columns == null) {
            all = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
            all.addAll(BusinessDataServiceHelper.loadList(entityId, filters, orderBy));
        } else {
            all = QueryServiceHelper.query(entityId, "id," + columns, filters);
            BusinessDataServiceHelper.sort(all, orderBy);
        }
        // Every matching row is read and the page is cut in memory, where the platform's provider
        // queries only the page.
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(start, all.size()), (int) Math.min(all.size(), (long) start + limit)));
        queryResult.setDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }

    public static class QueryResult {
        private long dataCount;
        private DynamicObjectCollection collection;

        public long getDataCount() {
            return dataCount;
        }

        public void setDataCount(long dataCount) {
            this.dataCount = dataCount;
        }

        public DynamicObjectCollection getCollection() {
            return collection;
        }

        public void setCollection(DynamicObjectCollection collection) {
            this.collection = collection;
        }
    }
}
