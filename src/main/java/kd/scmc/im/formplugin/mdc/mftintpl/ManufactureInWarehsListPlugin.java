/*
 * This list plugin filters the list by an inventory scheme number passed in by the caller. Before
 * operations run, it refuses copies of entries that have source bills. For backflush, it opens a
 * new-bill form built from the selected bills' numbers and their shared production org. The
 * OperateEnum save, submit, unsubmit, audit and unaudit operations get a batch size of 1000.
 * Afterwards, some operations refresh the list, and a successful audit may show a backflush
 * notice.
 */
package kd.scmc.im.formplugin.mdc.mftintpl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.im.common.mdc.enums.OperateEnum;
import kd.scmc.im.common.mdc.utils.ManuFactureTraceUtils;

/**
 * 
 * @Description: 生产入库单列表插件
 */
public class ManufactureInWarehsListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 如果传入了库存方案参数，则按库存方案编码过滤
		String invschemes = (String) getView().getFormShowParameter().getCustomParam("invschemes");
		// A missing or blank invschemes parameter leaves the list unfiltered; otherwise the list
		// is matched on exactly that one number.
		if (StringUtils.isBlank(invschemes)) {
			return;
		}
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("invscheme.number", "=", invschemes));
		// 设置过滤条件
		e.setBasedataCoreQFilters(qFilters);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		if ("copy".equals(operateKey)) {
			// An empty selection also counts as not allowed, because allowCopy returns false for
			// it.
			if(!allowCopy(e)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("关联单据生成的完工入库单不允许复制", "ManufactureInWarehsListPlugin_0", "scmc-mm-mdc"));
				e.setCancel(Boolean.TRUE);
				return;
			}
		}
		if("backflushout".equals(operateKey)){
			ListSelectedRowCollection selects = e.getListSelectedData();
			Object[] primaryKeyValues = selects.getPrimaryKeyValues();
			QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
			// Only billno, billstatus and productionorg are loaded for the selected bill ids; when
			// no bills are found, nothing is shown.
			DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftmanuinbill", "billno,billstatus,productionorg", new QFilter[] { qFilter });
			if (load != null && load.length == 1) {
				List<String> billnos = new ArrayList<>(1);
				billnos.add(load[0].getString("billno"));
				// 构建新增单据页面参数
				BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, load[0].getDynamicObject("productionorg").getPkValue());
				this.getView().showForm(showParameter);
			}else if(load != null && load.length > 1){
				List<String> billnos = new ArrayList<>(load.length);
				Object proOrg = load[0].getDynamicObject("productionorg").getPkValue();
				for(DynamicObject bill:load){
					billnos.add(bill.getString("billno"));
					// Org ids are compared as strings against the first bill's org. The first
					// mismatch cancels the operation before any form opens; for example, orgs 100,
					// 100, 200 stop at the third bill.
					if(!proOrg.toString().equals(bill.getDynamicObject("productionorg").getPkValue().toString())){
						this.getView().showTipNotification(
								ResManager.loadKDString("不支持生产组织不同时，执行【倒冲领料】。", "ManufactureInWarehsListPlugin_5", "scmc-mm-mdc"));
						e.setCancel(Boolean.TRUE);
						return;
					} 
				}
				// 构建新增单据页面参数
				BillShowParameter showParameter = ManuFactureTraceUtils.createAddNewBillShowParam(billnos, proOrg);
				this.getView().showForm(showParameter);
			}
		}
		// This is reached only when the copy and backflush checks did not return early.
		Set<String> op = Sets.newHashSet(OperateEnum.SAVE.getName(), OperateEnum.SUBMIT.getName(), OperateEnum.UN_SUBMIT.getName(),
				OperateEnum.AUDIT.getName(), OperateEnum.UN_AUDIT.getName());
		if (op.contains(operateKey)) {
			// 设置批量操作的分批大小
			operate.getOption().setVariableValue("batchop_batchsize", "1000");
		}
	}
	
	/**
	 * Collects the selected entry ids and queries their source bill numbers. Returns true only
	 * when the selection is not empty and every matching entry has an empty source number.
	 */
	private boolean allowCopy(BeforeDoOperationEventArgs e) {
		// 取得所选生产入库单分录ID
		ListSelectedRowCollection selectedRows = e.getListSelectedData();
		if (selectedRows.isEmpty()) {
			return Boolean.FALSE;
		}
		Set<Object> entryIDSet = new HashSet<>(selectedRows.size());
		for (int i = 0; i < selectedRows.size(); i++) {
			ListSelectedRow row = selectedRows.get(i);
			// A row without an entry key throws instead of being skipped, so the whole operation
			// fails with that message.
			if (row.getEntryPrimaryKeyValue() == null) {
				throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "ManufactureInWarehsListPlugin_6", "scmc-mm-mdc"));
			}
			entryIDSet.add(row.getEntryPrimaryKeyValue());
		}
		// 检查所选分录是否有源单编号
		boolean hasSrc = Boolean.FALSE;
		try (DataSet ds = QueryServiceHelper.queryDataSet("scmc-ManufactureInWarehsListPlugin-allowCopy", "im_mdc_mftmanuinbill",
				"billentry.srcbillnumber srcbillnumber ,billentry.id id ", new QFilter[] { new QFilter("billentry.id", "in", entryIDSet) }, "")) {
			while (ds.hasNext()) {
				Row dsRow = ds.next();
				String srcbillnumber = dsRow.getString("srcbillnumber");
				// For example, of three entries, if one has a filled source number, hasSrc becomes
				// true and the copy is refused.
				if(!srcbillnumber.isEmpty()) {
					hasSrc = true;
				}
			}
		}
		return !hasSrc;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// After either operation, the list reloads through the refresh operation, whatever the
		// outcome.
		if ("updatebfstatus".equals(e.getOperateKey()) || "unbackflush".equals(e.getOperateKey())) {
			this.getView().invokeOperation("refresh");
		}
		// 审核成功后提示倒冲信息
		if ("audit".equals(e.getOperateKey())) {
			// A missing result, a missing validate result or a failed validation shows no notice.
			if (e.getOperationResult() == null || e.getOperationResult().getValidateResult() == null || !e.getOperationResult().getValidateResult().isSuccess()) {
				return;
			}
			FormOperate formOperate = (FormOperate) e.getSource();
			// The value is read with an empty default, so an absent or empty backflushInfo shows
			// nothing.
			String backflushInfo = formOperate.getOption().getVariableValue("backflushInfo", "");
			if (StringUtils.isNotEmpty(backflushInfo)) {
				this.getView().showTipNotification(backflushInfo);
			}
		}

	}
}
