/*
 * Copies default outbound inventory settings onto converted target bills after a conversion.
 * afterConvert first collects the distinct inventory scheme ids found on the target bills. It
 * loads those schemes from the im_invscheme cache in one call. Then, for each bill that has a
 * scheme, it copies the scheme's default outbound inventory type and status onto every billentry
 * row. The ids have to be gathered in the first pass because the second pass reads the loaded
 * schemes from the resulting map.
 */
package kd.scmc.im.opplugin.mdc.applybill;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ApplyToFeedBotpPlugin extends AbstractConvertPlugIn {
	private final static Log logger = LogFactory.getLog(ApplyToFeedBotpPlugin.class);
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		String tgtMainType = this.getTgtMainType().toString();
		// Only target entities of the main target type are processed; any other entities in the
		// target set are left as converted.
		ExtendedDataEntity[] entitys = e.getTargetExtDataEntitySet().FindByEntityKey(tgtMainType);
		// The set removes duplicate ids, so several bills that share one scheme add a single id to
		// the filter.
		Set<Long> invSchemeIds = new HashSet<>(entitys.length);
		//取库存事务id值
		for (int i = 0;i < entitys.length; i++ ){

		
			DynamicObject obj = entitys[i].getDataEntity();
			// The containsKey guard lets target types that have no invscheme field pass without an
			// error, and a bill with an empty scheme adds nothing.
			if(obj.getDynamicObjectType().getProperties().containsKey("invscheme")&&obj.getDynamicObject("invscheme")!=null) {
				invSchemeIds.add(obj.getDynamicObject("invscheme").getLong("id"));
			}}
		//构建库存事务过滤条件
		QFilter filter = new QFilter("id", "in", invSchemeIds);
		//获取库存事务
		Map<Object, DynamicObject> invSchemeMap = BusinessDataServiceHelper.loadFromCache("im_invscheme", new QFilter[] {filter});
		// The schemes were loaded once from the cache and keyed by primary key, so this loop looks
		// each one up in the map instead of querying once per bill.
		for(int i = 0;i < entitys.length;i ++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject feedObj = entity.getDataEntity();
			//校验参数
			if(feedObj.getDynamicObjectType().getProperties().containsKey("invscheme")&&feedObj.getDynamicObject("invscheme")!=null) {
				DynamicObjectCollection billEntry = feedObj.getDynamicObjectCollection("billentry");
				DynamicObject invScheme = invSchemeMap.get(feedObj.getDynamicObject("invscheme").getPkValue());
				//过滤出默认的出库库存类型
				DynamicObjectCollection outInvTypeEntry = invScheme.getDynamicObjectCollection("outinvtypeentry");
				// Only the first flagged row is used later. If two type rows are both marked
				// default, the earlier one in entry order wins.
				List<DynamicObject> outinvtypeisdefault = outInvTypeEntry.stream().filter(entry ->entry.getBoolean("outinvtypeisdefault")).collect(Collectors.toList());
				//过滤出默认的出库库存状态
				DynamicObjectCollection outInvStatusEntry = invScheme.getDynamicObjectCollection("outinvstatusentry");
				List<DynamicObject> outinvstatusisdefault = outInvStatusEntry.stream().filter(statusEntry ->statusEntry.getBoolean("outinvstatusisdefault")).collect(Collectors.toList());
				for (DynamicObject dynamicObject : billEntry) {
					// When the scheme has no default row, the entry keeps whatever outinvtype the
					// conversion gave it.
					if(CollectionUtils.isNotEmpty(outinvtypeisdefault)) {
						 dynamicObject.set("outinvtype",outinvtypeisdefault.get(0).get("outinvtype"));
					}
					if(CollectionUtils.isNotEmpty(outinvstatusisdefault)) {
						 dynamicObject.set("outinvstatus",outinvstatusisdefault.get(0).get("outinvstatus"));
					}
				}
			}
		}
	}

}
