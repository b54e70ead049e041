/*
 * Fills a selection list with a fixed set of user fields built from entity metadata, with no
 * database query. initialize points the list control at the choose-field form, and
 * beforeCreateListDataProvider swaps in the inner provider. On the first call that finds
 * propertyMaps empty, the provider reads the bos_user metadata for each key in fields and records
 * a number/name pair. Every call then builds one row per pair and keeps only the rows inside the
 * requested page. propertyMaps is instance state shared between the plugin and its inner provider.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**	
 * 用户信息管理-选择字段 L 界面插件
 */
public class UserInfoMgrChooseFieldListPlugin extends AbstractListPlugin
{
	/**
	 * Cache of number/name pairs in the order of fields, minus keys that were skipped; filled once
	 * per plugin instance.
	 */
	private List<Map<String,String>> propertyMaps = new ArrayList<>();
	private static List<String> fields = Arrays.asList("phone","email","idcard","picturefield","gender","birthday","contact","simplepinyin","fullpinyin","country");
	
	@Override
    public void initialize()
	{
        super.initialize();
        BillList bList = (BillList)this.getControl("billlistap");
        bList.setBillFormId("bos_user_choosefield");
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args)
	{
		args.setListDataProvider(new InfoSecurityListDataProvider());
	}
	
	class InfoSecurityListDataProvider extends ListDataProvider
	{
		@Override
		public DynamicObjectCollection getData(int start, int limit)
		{			
			// While empty it is rebuilt; if no key resolves, it stays empty and the lookup repeats
			// on each call.
			if(CollectionUtils.isEmpty(propertyMaps)) 
			{
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_user");
				StringBuilder sb = new StringBuilder();
				for (String field : fields)
				{
					IDataEntityProperty property = mainEntityType.findProperty(field);	
					// Keys missing from bos_user, or properties without a parent type, are left
					// out of the list.
					if (property == null || property.getParent() == null)
						continue;
					IDataEntityType parentEntityType = property.getParent();
					String localeFieldName;
					// Fields of an entry are labelled "Entry.Field"; a parent named Contacts and a
					// field named Phone give "Contacts.Phone".
					if(parentEntityType instanceof EntryType) {
						LocaleString parentDisplayName = parentEntityType.getDisplayName();
						LocaleString displayName = property.getDisplayName();
						sb.append(parentDisplayName == null ? "" : parentDisplayName.getLocaleValue());
						sb.append(".");
						sb.append(displayName == null ? "" : displayName.getLocaleValue());						
						localeFieldName = sb.toString();
						// Resets the shared builder so the next entry field's label does not carry
						// this one's text.
						sb.setLength(0);
					} else {
						LocaleString displayName = property.getDisplayName();
						localeFieldName = displayName == null ? "" : displayName.getLocaleValue();
					}
					addPropertyMaps(field, localeFieldName);
				}
			}
			DynamicObjectCollection col = new DynamicObjectCollection
					(EntityMetadataCache.getDataEntityType("bos_user_choosefield"), (Object)null);
			int i = 0;
			for (Map<String, String> propMap : propertyMaps)
			{
				String fieldNumber = propMap.get("fieldnumber");
				String fieldName = propMap.get("fieldname");
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("bos_user_choosefield");
				// The id joins number and label, so "phone" labelled Mobile gets id
				// "phone||Mobile".
				String idStr = fieldNumber+"||"+fieldName;
				dObj.set("id", idStr);
				dObj.set("fieldnumber", fieldNumber);
				dObj.set("fieldname", fieldName);		
				// Keeps only indexes in [start, start+limit); start 10 and limit 10 keep rows 10
				// to 19, though an object is built for every row.
				if(i >= start && i< start + limit)				
					col.add(dObj);
				i++;
			}
			// The count is the full number of fields, not the page size, so the list can page
			// through all of them.
			getQueryResult().setDataCount(propertyMaps.size());
			getQueryResult().setCollection(col);
			return col;
		}
		
		private void addPropertyMaps(String field, String displayName) 
		{
			Map<String,String> map = new HashMap<>();
			map.put("fieldnumber", field);
			map.put("fieldname", displayName);
			propertyMaps.add(map);
		}	
	}
}
