/*
 * Recomputes backflush status for outsourced production receipt lines and records each backflush
 * or undo result in a saved log bill. delResLog first refreshes statuses through
 * updateBFStatusByEntryId. That path pairs each source line with qualifying order material entries
 * (getBFBillInfo), derives how much each pair may backflush (getCanBFQty), and sums remaining
 * return quantities from outbound bill entries (getUnExistBFInfo). It then rolls these into
 * per-entry and per-line statuses and saves them onto the source lines. All steps match records by
 * a comma-joined key "sourceType,sourceEntryId,stockEntryId"; updateStockBFInfo reuses the same
 * totals to set issued quantity and close flags on backflush stock records.
 */
package kd.scmc.im.common.mdc.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang.math.NumberUtils;

public class OMStockBackFlushUtils {

	/**
	 * Used only to record result text that is too long to store in a log entry.
	 */
	private static final Log logger = LogFactory.getLog(OMStockBackFlushUtils.class);

	/**
	 * res maps each backflush detail record to its result text, and operation is "backflush" or
	 * "unbackflush". Source line statuses are updated before the log is built or saved, so they
	 * are written even if the later save throws. Returns the primary key of the saved log as a
	 * string.
	 */
	public static String delResLog(Map<DynamicObject, String> res, String operation) {
		// 更新反冲状态
		updateBFStatus(res, operation);
		// 生单
		ORM orm = ORM.create();
		// The log is created in memory so that it can receive its primary key from the sequence
		// before any save.
		DynamicObject backFlushLog = orm.newDynamicObject("im_mdc_backflushlog");
		IDataEntityType type = backFlushLog.getDataEntityType();
		DBRoute rt = new DBRoute(type.getDBRouteKey());
		SequenceReader seqReader = new SequenceReader(rt);
		seqReader.autoSetPrimaryKey(new DynamicObject[] { backFlushLog }, type);

		backFlushLog.set("billstatus", "C");
		// For example, a primary key of 123456 gives the bill number "mo123456".
		backFlushLog.set("billno", "mo" + backFlushLog.getPkValue());
		backFlushLog.set("createtime", TimeServiceHelper.now());
		backFlushLog.set("modifytime", TimeServiceHelper.now());
		backFlushLog.set("creator", UserServiceHelper.getCurrentUser("id"));
		backFlushLog.set("modifier", UserServiceHelper.getCurrentUser("id"));

		// Receives one composite key per log entry from setLogBillEntry.
		List<String> unExistEntryIds = new ArrayList<>();
		for (Entry<DynamicObject, String> result : res.entrySet()) {
			// Each map entry becomes exactly one log row, in the map's iteration order.
			setLogBillEntry(result, backFlushLog, unExistEntryIds, operation);
		}
		// 保存
		SaveServiceHelper.save(new DynamicObject[] { backFlushLog });

		return backFlushLog.getPkValue().toString();
	}

	/**
	 * Only detail records whose sourcebillentry is "A" contribute ids. entityName stays empty when
	 * none do, and the callee then returns at its first check without querying.
	 */
	private static void updateBFStatus(Map<DynamicObject, String> res, String operation) {
		// 生产入库
		List<Object> entryIdList = new ArrayList<Object>(10);
		String entityName = "";
		for (Entry<DynamicObject, String> result : res.entrySet()) {
			DynamicObject key = result.getKey();
			// 来源单据类型
			String sourcebillentry = key.getString("sourcebillentry");
			// 来源单据体内码
			String sourcebillentryid = key.getString("sourcebillentryid");
			if ("A".equals(sourcebillentry)) { // 生产入库
				// NumberUtils.toLong returns 0 for null or non-numeric text rather than throwing.
				entryIdList.add(NumberUtils.toLong(sourcebillentryid));
				entityName = "im_mdc_omcmplinbill";
			}
		}
		updateBFStatusByEntryId(entryIdList, entityName);
	}

	/**
	 * 新增反冲日志单据体
	 * 
	 * @param result
	 * @param backFlushLog
	 * @param unExistEntryIds
	 * @param operation
	 */
	private static void setLogBillEntry(Entry<DynamicObject, String> result, DynamicObject backFlushLog,
			List<String> unExistEntryIds, String operation) {
		// 组装数据到单据体
		DynamicObject key = result.getKey();
		// 执行结果信息
		String value = result.getValue();
		// 反冲状态
		String bfstatus = "";
		// For an undo, empty result text means the undo succeeded ("C"), and any other text is
		// treated as the failure reason ("D").
		if ("unbackflush".equals(operation)) {
			if ("".equals(value)) {
				bfstatus = "C";// 已撤销
			} else {
				bfstatus = "D";// 撤销失败
			}
		} else if ("backflush".equals(operation)) {
			// For a backflush, "success" maps to "A" and anything else to "B". Empty text
			// therefore stays "B" and is treated as a manually stopped task.
			if ("success".equals(value)) {
				bfstatus = "A";// 成功
			} else {
				bfstatus = "B";// 失败
			}
			// This test runs after the success test so that "E" ends as "E" rather than the "B"
			// set just above.
			if ("E".equals(value)) {
				bfstatus = "E";// 库存不足，部分倒冲
			}
			// The text is replaced only after the status has been chosen, so the status always
			// reflects the raw value. Empty text gets a localized manual-stop message, "success" a
			// blank resource string, and "E" a localized partial-backflush message.
			if ("".equals(value)) {
				value = ResManager.loadKDString("手工终止任务。", "OMStockBackFlushUtils_0", "scmc-mm-mdc");
			} else if ("success".equals(value)) {
				value = ResManager.loadKDString(" ", "OMStockBackFlushUtils_1", "scmc-mm-mdc");
			} else if ("E".equals(value)) {
				value = ResManager.loadKDString("库存不足，部分倒冲。", "OMStockBackFlushUtils_2", "scmc-mm-mdc");
			}
		}

		// 记录来源单据类型、来源单据体内码与反冲明细内码的组合键
		String sourcebillentry = key.getString("sourcebillentry");
		String sourcebillentryid = key.getString("sourcebillentryid");
		String stockentryid = key.getString("stockentryid");
		// Key format example: type "A", entry 1001 and stock entry 2002 give "A,1001,2002". This
		// is the same layout that updateStockBFInfo splits and that fillInfo builds.
		unExistEntryIds.add(sourcebillentry + "," + sourcebillentryid + "," + stockentryid);

		DynamicObjectCollection billEntrys = backFlushLog.getDynamicObjectCollection("billentry");
		// Each row is created from the log's billentry sub-entity and appended to the header
		// collection that is saved with it.
		DynamicObject billEntry = ORM.create().newDynamicObject("im_mdc_backflushlog.billentry");

		billEntry.set("bfstatus", bfstatus);
		billEntry.set("sourcebillentry", key.get("sourcebillentry"));
		billEntry.set("sourcebillno", key.get("sourcebillno")); // 来源单号
		billEntry.set("billseq", key.get("billseq")); // 单据体序号
		billEntry.set("biztime", key.get("biztime")); // 业务时间
		billEntry.set("materialid", key.get("materialid"));
		billEntry.set("productid", key.get("productid"));
		billEntry.set("materielmasterid", key.get("materielmasterid"));
		// Over-long text is logged in full and stored shortened. For example, 1500 characters
		// become the first 999 characters plus ".....", 1004 characters in total.
		if (value.length() > 1000) {
			logger.info("倒冲信息超长记录：" + value);
			billEntry.set("bfres", value.substring(0, 999) + ".....");
		} else {
			billEntry.set("bfres", value);
		}
		billEntry.set("sourcebillentryid", key.get("sourcebillentryid")); // 来源单据体内码
		billEntry.set("stockid", key.get("stockid"));
		billEntry.set("sourcebillid", key.get("sourcebillid"));
		billEntry.set("stockentryid", key.get("stockentryid"));
		billEntrys.add(billEntry);
	}

	/**
	 * 更新反冲库存的已反冲数量及关闭状态
	 * 
	 * @param unExistEntryIds
	 * @param bfclose
	 * @return
	 */
	public static Map<String, List<Object>> updateStockBFInfo(List<String> unExistEntryIds, String bfclose) {
		// Every requested key starts with the default [0, false], and outbound bill sums then
		// override that default where rows exist.
		Map<String, List<Object>> unExistRes = getUnExistBFInfo(unExistEntryIds);
		Set<String> sourceBillEntrySet = new HashSet<>(16);
		Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		Set<Long> stockEntryIdSet = new HashSet<>(16);
		// Each key must have at least three comma-separated parts, and the last two must be
		// numeric. Otherwise split indexing or Long.parseLong throws.
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String[] split = unExistEntryIds.get(i).split(",");
			// 来源单据类型
			sourceBillEntrySet.add(split[0]);
			// 来源单据体内码
			sourceBillEntryidSet.add(Long.parseLong(split[1]));
			// 反冲明细内码
			stockEntryIdSet.add(Long.parseLong(split[2]));
		}

		// The three IN filters are independent, so combinations that were never requested can
		// load. For keys "A,1,2" and "A,4,3", a record "A,1,3" also matches, and the contains
		// check below skips it.
		QFilter filter = new QFilter("sourcebillentry", "in", sourceBillEntrySet);
		filter.and(new QFilter("sourcebillentryid", "in", sourceBillEntryidSet));
		filter.and(new QFilter("stockentryid", "in", stockEntryIdSet));
		DynamicObject[] bills = BusinessDataServiceHelper.load("im_mdc_backflushstock",
				"sourcebillentry,sourcebillentryid,stockentryid,actissuebfqty,bfclose", new QFilter[] { filter });

		for (DynamicObject bill : bills) {
			String sourcebillentry = bill.getString("sourcebillentry");
			String sourcebillentryid = bill.getString("sourcebillentryid");
			String stockentryid = bill.getString("stockentryid");
			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			if (!unExistEntryIds.contains(idStr)) {
				continue;
			}
			// The map holds an entry for every requested key, so the issued backflush quantity is
			// set to the summed remaining return quantity, or to zero.
			List<Object> list = unExistRes.get(idStr);
			if (list != null) {
				bill.set("actissuebfqty", list.get(0));
			}
			// bfclose "A" closes the record, "B" reopens it, and any other value leaves the loaded
			// flag unchanged.
			if ("A".equals(bfclose)) {
				bill.set("bfclose", true);
			} else if ("B".equals(bfclose)) {
				bill.set("bfclose", false);
			}
		}
		// All loaded records are passed to update, including those skipped above, which are
		// unchanged. The same keys, records, flag and totals then go to
		// BackFlushStockUtils.saveClosed.
		SaveServiceHelper.update(bills);
		BackFlushStockUtils.saveClosed(unExistEntryIds, bills, bfclose, unExistRes);
		return unExistRes;
	}

	/**
	 * 剩余反冲信息统计
	 * 
	 * @param unExistEntryIds
	 * @return
	 */
	public static Map<String, List<Object>> getUnExistBFInfo(List<String> unExistEntryIds) {
		// key为来源单据类型+来源单据体内码+反冲明细内码，value为[剩余返还数量, 是否关闭]
		Map<String, List<Object>> res = Maps.newHashMapWithExpectedSize(unExistEntryIds.size());
		// Only the entry-id parts of each key feed the query; the type part is not filtered on.
		final Set<Long> sourceBillEntryidSet = new HashSet<>(16);
		final Set<Long> stockEntryIdSet = new HashSet<>(16);
		for (int i = 0; i < unExistEntryIds.size(); i++) {
			String unExistEntryId = unExistEntryIds.get(i);
			String[] split = unExistEntryId.split(",");
			// 来源单据体内码
			sourceBillEntryidSet.add(Long.parseLong(split[1]));
			// 反冲明细内码
			stockEntryIdSet.add(Long.parseLong(split[2]));
			// 生成默认值
			List<Object> info = new ArrayList<>(2);
			// These defaults make a key with no outbound rows count as zero remaining and not
			// closed.
			info.add(BigDecimal.ZERO);
			info.add(false);
			res.put(unExistEntryId, info);
		}

		// Matches outbound bill entries whose source entry id and main entry id appear in the
		// requested sets. The result is a flat query with one row per entry.
		QFilter filter = new QFilter("billentry.srcbillentryid", "in", sourceBillEntryidSet);
		filter.and(new QFilter("billentry.mainbillentryid", "in", stockEntryIdSet));
		DynamicObjectCollection bills = QueryServiceHelper.query("im_mdc_omoutbill",
						"billentry.srcbillentity,billentry.srcbillentryid,billentry.mainbillentryid,billentry.remainreturnbaseqty",
				new QFilter[] { filter });
		// 填充数据
		fillInfo(bills, res);
		return res;
	}

	// 填充数据 使用输出参数 res
	private static void fillInfo(DynamicObjectCollection bills, Map<String, List<Object>> res) {
		// 处理出库数据
		Map<String, List<BigDecimal>> qtyRes = new HashMap<String, List<BigDecimal>>();
		// First pass: groups each row's remaining quantity under its composite key.
		for (DynamicObject bill : bills) {
			// The type is fixed to "A", so only keys of type "A" can receive sums; keys of any
			// other type keep their defaults.
			String sourcebillentry = "A";
			String sourcebillentryid = bill.getString("billentry.srcbillentryid");
			String stockentryid = bill.getString("billentry.mainbillentryid");
			// The absolute value is taken, so negative quantities add as positive. For example,
			// rows of -3 and 5 for one key total 8.
			BigDecimal baseqty = bill.getBigDecimal("billentry.remainreturnbaseqty").abs();// 剩余返还数量
			String idStr = sourcebillentry + "," + sourcebillentryid + "," + stockentryid;
			List<BigDecimal> info;
			// Gets or creates the list for this key. The put below is harmless when the list
			// already exists.
			if (qtyRes.get(idStr) == null) {
				info = new ArrayList<BigDecimal>();
			} else {
				info = qtyRes.get(idStr);
			}
			info.add(baseqty);
			qtyRes.put(idStr, info);
		}

		// 汇总数量
		for (Entry<String, List<BigDecimal>> result : qtyRes.entrySet()) {
			String key = result.getKey();
			List<BigDecimal> value = result.getValue();
			BigDecimal qty = BigDecimal.ZERO;
			for (int i = 0; i < value.size(); i++) {
				qty = qty.add(value.get(i));
			}
			List<Object> info = new ArrayList<Object>(2);
			Object bfclose = false; // 关闭状态,默认false，未关闭
			info.add(qty);
			info.add(bfclose);
			res.put(key, info);
		}
	}

	/**
	 * 根据单据体内码，更新反冲状态
	 * 
	 * @param entryIdList
	 * @param entityName
	 */
	public static void updateBFStatusByEntryId(List<Object> entryIdList, String entityName) {
		// Any entity other than the production receipt bill returns here with nothing updated.
		if(!entityName.equals("im_mdc_omcmplinbill")) {
			return;
		}

		String selectString = "id,billno";
		String sourcebill = "A";
		String baseqtyName = "billentry.baseqty";
		String entryIdName = "billentry.id";

		// 查询生产入库单
		if (entityName.equals("im_mdc_omcmplinbill")) {
			// Uses aliased select fields, so the order fields on each row read as
			// billentry.mainbill*, which getBFBillInfo expects.
			selectString = getMftInBillSelects();

		} else if (entityName.equals("pom_mftorderreport")) {
			selectString = getMftOrderReportSelects();
			entryIdName = "sumentry.id";
			sourcebill = "B";
			baseqtyName = "sumentry.completbsqty";
		}
		// Each query row is one receipt line, flattened with its header fields.
		QFilter q = new QFilter(entryIdName, "in", entryIdList);
		DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectString, new QFilter[] { q });
		// <来源单据体内码, 组合键集合>
		Map<Object, Set<String>> billInfo = new HashMap<Object, Set<String>>(16);
		// 当前明细能返还的数量，bfQty
		Map<String, BigDecimal> bfQty = new HashMap<String, BigDecimal>(16);
		// Maps each key to its order material entry, which updateStockBFStatus reads for qtytype
		// and actissueqty.
		Map<String, DynamicObject> bfStockEntry = new HashMap<String, DynamicObject>(16);

		// The steps must run in this order: getBFQty fills billInfo, bfQty, bfStockEntry and this
		// list; the totals query needs the list; status calculation needs all of them; the roll-up
		// and save come last.
		List<String> existEntryIds = new ArrayList<String>(10);
		// 根据已有的明细数据计算此数据的反冲单据体能返还的数量,existEntryIds传值
		getBFQty(billInfo, bfQty, bfStockEntry, existEntryIds, bills, sourcebill, baseqtyName, entryIdName);
		// 统计出库单的剩余返还数量
		Map<String, List<Object>> unExistRes = getUnExistBFInfo(existEntryIds);

		// 根据剩余反冲量，计算反冲状态，bfStatus
		Map<String, String> bfStatus = new HashMap<String, String>(16);
		// Produces one status per key: "A" for not backflushed, "B" for partial, or "C" for full.
		updateStockBFStatus(unExistRes, bfQty, bfStockEntry, bfStatus);

		// sourceBFStatus<单据体ID,反冲状态>
		Map<Object, String> sourceBFStatus = new HashMap<Object, String>(16);
		// Folds the per-key statuses into one status per receipt line id before saving.
		updateSourceBFStatus(sourceBFStatus, billInfo, bfStatus);
		updateSourceBFStatusById(sourceBFStatus, entityName, entryIdName);
	}

	/**
	 * get bf qty
	 * 
	 * @param billInfo
	 * @param bfQty
	 * @param bfStockEntry
	 * @param existEntryIds
	 * @param bills
	 * @param sourcebill
	 * @param baseqtyName
	 * @param entryIdName
	 */
	private static void getBFQty(Map<Object, Set<String>> billInfo, Map<String, BigDecimal> bfQty,
			Map<String, DynamicObject> bfStockEntry, List<String> existEntryIds, DynamicObjectCollection bills,
			String sourcebill, String baseqtyName, String entryIdName) {
		// A null page model applies no page filters; only the order entry's own backflush settings
		// select pairs.
		List<List<Object>> bfBillInfo = getBFBillInfo(bills, sourcebill, null);
		for (List<Object> grid : bfBillInfo) {
			// Each triple holds the source line, the order material entry and the order, in that
			// order.
			DynamicObject bill = (DynamicObject) grid.get(0);
			DynamicObject stockEntry = (DynamicObject) grid.get(1);
			DynamicObject stockDym = (DynamicObject) grid.get(2);
			// 计算出倒冲数量
			BigDecimal canbfqty = getCanBFQty(stockEntry, stockDym, bill, baseqtyName);
			// A negative allowance is clamped to zero, so status comparisons never see a negative
			// value.
			if (canbfqty.compareTo(BigDecimal.ZERO) <= 0) {
				canbfqty = BigDecimal.ZERO;
			}

			// 来源单据体内码
			Object entryId = bill.get(entryIdName);
			Set<String> set = billInfo.get(entryId);
			if (set == null) {
				set = new HashSet<String>(10);
			}
			Object stockentryid = stockEntry.getPkValue();
			String idStr = sourcebill + "," + entryId.toString() + "," + stockentryid.toString();
			set.add(idStr);
			existEntryIds.add(idStr);
			// 计算当前行能返还的数量
			bfQty.put(idStr, canbfqty);
			billInfo.put(entryId, set);
			// 生产订单明细
			bfStockEntry.put(idStr, stockEntry);
		}
	}

	/**
	 * 计算反冲明细的反冲状态
	 * 
	 * @param unExistRes
	 * @param bfQty
	 * @param bfStockEntry
	 * @param bfStatus
	 */
	private static void updateStockBFStatus(Map<String, List<Object>> unExistRes, Map<String, BigDecimal> bfQty,
			Map<String, DynamicObject> bfStockEntry, Map<String, String> bfStatus) {
		for (Entry<String, List<Object>> resInfo : unExistRes.entrySet()) {
			String key = resInfo.getKey();
			List<Object> list = resInfo.getValue();
			// 剩余返还量
			BigDecimal actissuebfqty = (BigDecimal) list.get(0);
			DynamicObject stockEntry = bfStockEntry.get(key);
			// For quantity type "B", the order entry's related issue quantity is used instead of
			// the outbound bill total.
			if ("B".equals(stockEntry.getString("qtytype"))) {
				// 使用关联发料量
				actissuebfqty = stockEntry.getBigDecimal("actissueqty");
			}
			// Rule with an allowance of 10: a total of 0 gives "A", 4 gives "B", and 10 or 12 give
			// "C". If the allowance was clamped to 0, any nonzero total gives "C".
			BigDecimal canbfqty = bfQty.get(key);

			// 更新反冲状态
			if (actissuebfqty.compareTo(BigDecimal.ZERO) == 0) {
				// 未倒冲
				bfStatus.put(key, "A");
			} else if (actissuebfqty.compareTo(canbfqty) < 0) {
				// 部分倒冲
				bfStatus.put(key, "B");
			} else if (actissuebfqty.compareTo(canbfqty) >= 0) {
				// 全部倒冲
				bfStatus.put(key, "C");
			}
		}
	}

	/**
	 * 根据id 查询来源单据 并更新明细反冲状态
	 * 
	 * @param sourceBFStatus
	 * @param entityName
	 * @param entryIdName
	 */
	public static void updateSourceBFStatusById(Map<Object, String> sourceBFStatus, String entityName,
			String entryIdName) {
		// 将反冲状态更新到来源单据行
		Set<Object> keySet = sourceBFStatus.keySet();
		// 查询来源单据行
		DynamicObject[] loads = BusinessDataServiceHelper.load(entityName, "billentry,billentry.backflushstatus",
				new QFilter[] { new QFilter(entryIdName, "in", keySet) });
		// Loads whole bills that contain any listed line. Lines absent from the map are left
		// untouched, because only non-null lookups are written.
		for (DynamicObject load : loads) {
			DynamicObjectCollection billentrys = load.getDynamicObjectCollection("billentry");
			for (DynamicObject billentry : billentrys) {
				// 根据单据体内码取反冲状态
				String bfstatus = sourceBFStatus.get(billentry.getPkValue());
				// 设置反冲状态
				if (null != bfstatus) {
					// An empty string is also written, which clears the status of lines with no
					// backflush.
					billentry.set("backflushstatus", bfstatus);
				}
			}
		}
		// 更新状态
		SaveServiceHelper.update(loads);
	}

	/**
	 * 根据各反冲明细的状态汇总来源单据体的反冲状态
	 *
	 * @param sourceBFStatus
	 * @param billInfo
	 * @param bfStatus
	 */
	public static void updateSourceBFStatus(Map<Object, String> sourceBFStatus, Map<Object, Set<String>> billInfo,
			Map<String, String> bfStatus) {
		// 更新反冲状态
		for (Entry<Object, Set<String>> bill : billInfo.entrySet()) {
			Object key = bill.getKey();
			Set<String> values = bill.getValue();
			// Rule: all keys "A" clears the status, all keys "C" gives "C", and any other mix
			// gives "B". For example, {A, C} gives "B". A key with no status counts toward neither
			// count.
			String sourceStatus = "B"; // 默认为部分倒冲
			// 未倒冲的明细数
			int aCount = 0;
			// 全部倒冲的明细数
			int cCount = 0;
			for (String value : values) {
				String bfstatus = bfStatus.get(value);
				if ("A".equals(bfstatus)) { // 未倒冲为A
					aCount++;
				} else if ("C".equals(bfstatus)) { // 全部倒冲为C
					cCount++;
				}
			}
			if (values.size() == aCount) {
				// 全部未倒冲,反冲状态清空
				sourceStatus = "";
			} else if (values.size() == cCount) {
				// 全部倒冲
				sourceStatus = "C";
			}
			sourceBFStatus.put(key, sourceStatus);
		}
	}

	/**
	 * 生产入库单readset
	 *
	 * @return
	 */
	public static String getMftInBillSelects() {
		// Each "field alias" pair exposes the order field under the second name, so callers can
		// read mainbill* fields without caring about the source layout.
		return "id,billno," // 基本信息
				+ "billentry.id," // 单据体内码
				+ "billentry.manubill billentry.mainbillnumber," // 订单单号main
				+ "billentry.manubillid billentry.mainbillid," // 订单main内码
				+ "billentry.manuentry billentry.mainbillentryseq," // 单据体序号main
				+ "billentry.manuentryid billentry.mainbillentryid," // 订单main单据体内码
				+ "billentry.baseqty," // 生产入库数量
				+ "billentry.materialmasterid," // 物料编码
				+ "billentry.backflushstatus," // 反冲状态
				+ "billentry.seq," // 单据体序号
				+ "biztime,billentry.baseunit"; // 业务日期
	}

	/**
	 * 报工单read
	 *
	 * @return
	 */
	public static String getMftOrderReportSelects() {
		// Report bill fields are read from sumentry, with reportdate used in place of biztime.
		return "id,billno,"
				+ "sumentry.id,"
				+ "sumentry.manufacturenun,"
				+ "sumentry.manufacturerow,"
				+ "sumentry.mftentryid,"
				+ "sumentry.completbsqty,"
				+ "sumentry.seq,"
				+ "reportdate,sumentry.baseunit";
	}

	/**
	 * 获取需要倒冲的来源单据体与订单明细
	 *
	 * @param bills       来源单据体数据
	 * @param sourcebill  来源单据
	 * @param pageForm    过滤条件所在的数据模型，可为空
	 * @return List<List<Object>> [来源单据体, 订单明细, 订单]集合
	 */
	public static List<List<Object>> getBFBillInfo(DynamicObjectCollection bills, String sourcebill,
			IDataModel pageForm){
		List<List<Object>> gridList = new ArrayList<List<Object>>(16);
		// 获取反冲时机
		String orderEntryIdName = "billentry.mainbillentryid";
		// Backflush timing code that order entries must match: "A" for receipt-driven runs and "B"
		// for report-driven runs. Any other source keeps the "A" defaults.
		String backFlushTimeName = "A";
		if ("A".equals(sourcebill)) {
			// 如果是生产入库单发起倒冲
			orderEntryIdName = "billentry.mainbillentryid";
			backFlushTimeName = "A";
		} else if ("B".equals(sourcebill)) {
			// 如果是报工发起倒冲
			orderEntryIdName = "sumentry.mftentryid";
			backFlushTimeName = "B";
		}

		// 1.收集订单单据体内码
		Set<Object> orderEntryId = new HashSet<>(bills.size());
		for (int i = 0; i < bills.size(); i++) {
			orderEntryId.add(bills.get(i).getLong(orderEntryIdName));
		}
		// 2.查询订单
		Map<Object, DynamicObject> stocks = getStockDym(orderEntryId);
		// 3.匹配订单明细
		for (int i = 0; i < bills.size(); i++) {
			DynamicObject stockDym = stocks.get(bills.get(i).getLong(orderEntryIdName));
			// A line whose order was not loaded, or whose order fails the page filters, produces
			// no triples.
			if (stockDym == null) {
				continue;
			} else {
				// 按界面条件过滤订单
				if (!getStockDymFilterRes(stockDym, pageForm)) {
					continue;
				}
			}
			DynamicObjectCollection stockEntry = stockDym.getDynamicObjectCollection("stockentry");
			for (int j = 0; j < stockEntry.size(); j++) {
				// An order material entry qualifies only when backflushtime matches the timing
				// code, isbackflush is "B" and issuemode is "A", and when it passes the material
				// filter.
				String backflushtime = stockEntry.get(j).getString("backflushtime"); // 反冲时机
				String isbackflush = stockEntry.get(j).getString("isbackflush"); // 是否自动反冲
				String issuemode = stockEntry.get(j).getString("issuemode"); // 发放方式
				// 过滤订单
				if (backFlushTimeName.equals(backflushtime) && "B".equals(isbackflush) && "A".equals(issuemode)) {
					// 按界面条件过滤物料
					if (!getFilterRes(stockEntry.get(j), pageForm)) {
						continue;
					}
					// 4.构造数据
					List<Object> obj = new ArrayList<Object>(3);
					obj.add(bills.get(i)); // 来源单据体
					obj.add(stockEntry.get(j)); // 订单明细
					obj.add(stockDym); // 订单
					gridList.add(obj);
				}
			}
		}
		// Triples follow the order of bills and then of stockentry, so one source line may appear
		// several times.
		return gridList;
	}

	/**
	 * 数据过滤
	 *
	 * @param stockDym 订单
	 * @param pageForm 过滤条件所在的数据模型，可为空
	 * @return boolean
	 */
	private static boolean getStockDymFilterRes(DynamicObject stockDym,IDataModel pageForm) {
		// A null model passes every order. Otherwise the order is checked against the department,
		// the closed-order switch, the track number and the project, in that order, and the first
		// mismatch rejects it.
		if (pageForm != null) {
			// 生产部门
			DynamicObject producedept = (DynamicObject) pageForm.getValue("producedept");
			// 关闭生产订单
			boolean closeorder = (boolean) pageForm.getValue("closeorder");
			if (producedept != null) {
				DynamicObject mftdeptorgid = stockDym.getDynamicObject("mftdeptorgid");
				if (mftdeptorgid == null || !mftdeptorgid.getPkValue().equals(producedept.getPkValue())) {
					return false;
				}
			}
			if (!closeorder) {
				// Unless the closed-order switch is on, orders whose order entry has bizstatus "C"
				// are dropped.
				if ("C".equals(stockDym.getString("orderentryid.bizstatus"))) {
					return false;
				}
			}
			// 跟踪号
			DynamicObject tracknumber = (DynamicObject) pageForm.getValue("tracknumber");
			if (tracknumber != null) {
				DynamicObject orderEntryDym = stockDym.getDynamicObject("orderentryid");
				// If the order has no order entry object, the track number check is skipped and
				// the order passes it.
				if (orderEntryDym != null) {
					DynamicObject object = orderEntryDym.getDynamicObject("tracknumber");
					if (object == null || !object.getPkValue().equals(tracknumber.getPkValue())) {
						return false;
					}
				}
			}
			// 项目
			DynamicObject projectmain = (DynamicObject) pageForm.getValue("projectmain");
			if (projectmain != null) {
				DynamicObject bdproject = stockDym.getDynamicObject("bdproject");
				if (bdproject == null || !bdproject.getPkValue().equals(projectmain.getPkValue())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 数据过滤
	 *
	 * @param stockEntryDym 订单明细
	 * @param pageForm      过滤条件所在的数据模型，可为空
	 * @return boolean
	 */
	private static boolean getFilterRes(DynamicObject stockEntryDym, IDataModel pageForm) {
		// A null model or an empty material selection passes every entry. Otherwise an entry
		// passes only if its materialid matches the fbasedataid of one of the selected rows, and
		// an entry with no materialid fails.
		if (pageForm != null) {
			// 物料（多选）
			DynamicObjectCollection materials = (DynamicObjectCollection) pageForm.getValue("materialidmain");
			if (materials != null && materials.size() > 0) {
				// 物料
				DynamicObject materialId = stockEntryDym.getDynamicObject("materialid");
				for (DynamicObject material : materials) {
					if (materialId != null
							&& materialId.getPkValue().equals(material.getDynamicObject("fbasedataid").getPkValue())) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * 查询出可反冲的数量
	 *
	 * @param stockEntry   订单明细
	 * @param stockDym     订单
	 * @param bill         单据体
	 * @param baseqtyName  数量字段名
	 * @return BigDecimal  生产入库可被返还的数量
	 */
	public static BigDecimal getCanBFQty(DynamicObject stockEntry, DynamicObject stockDym, DynamicObject bill,
			String baseqtyName) {
		// 来源单据数量
		BigDecimal qualityA = new BigDecimal(bill.getString(baseqtyName));
		// 订单明细
		DynamicObject mftstockEntryObj = stockEntry;
		// 生产单表头
		BigDecimal baseQty = (BigDecimal) stockDym.get("baseqty");

		// 订单数量为0时无法按比例计算
		if (baseQty.compareTo(BigDecimal.ZERO) == 0) {
			// Returning zero here also keeps the division below from ever having a zero divisor.
			return BigDecimal.ZERO;
		}

		// The source quantity is parsed from text, so it must be a numeric string. Quantity type
		// "B" returns the full demand; otherwise the result is source qty × demand / order qty at
		// the unit's precision. Example: 1 × 10 / 3 at precision 2 gives 3.34 with UP, and 3.33
		// with DOWN or HALF_UP.
		DynamicObject materialunitid = mftstockEntryObj.getDynamicObject("materialunitid");
		// 计量单位精度
		int precision = materialunitid.getInt("precision");
		String qtyType = mftstockEntryObj.getString("qtytype");
		// 数量类型为B时直接取需求数量
		if ("B".equals(qtyType)) {
			return mftstockEntryObj.getBigDecimal("demandqty");
		}
		// 按来源数量占订单数量的比例计算需求数量
		return qualityA.multiply(mftstockEntryObj.getBigDecimal("demandqty")).divide(baseQty, precision,
				getRoundType(materialunitid));
	}

	/**
	 * Maps precisionaccount "1" to HALF_UP, "2" to DOWN and "3" to UP. Any other value also falls
	 * back to UP.
	 */
	private static int getRoundType(DynamicObject unit) {
		// 计量单位舍入方式，转换为BigDecimal的舍入模式
		String precisionAccount = unit.getString("precisionaccount");
		int roundType = BigDecimal.ROUND_UP;
		switch (precisionAccount) {
			case "1":
				roundType = BigDecimal.ROUND_HALF_UP;
				break;
			case "2":
				roundType = BigDecimal.ROUND_DOWN;
				break;
			case "3":
				roundType = BigDecimal.ROUND_UP;
				break;
			default:
				break;
		}
		return roundType;
	}

	/**
	 * 获取订单信息
	 * 
	 * @param orderEntryId 生产订单单据体
	 * @return Map<Object, DynamicObject> 订单数据图
	 */
	public static Map<Object, DynamicObject> getStockDym(Set<Object> orderEntryId) {
		// 生产订单
		DynamicObject[] stockArray = BusinessDataServiceHelper.load("om_mftstock", getStockSelects(),
				new QFilter[] { new QFilter("orderentryid", "in", orderEntryId) });
		// 根据生产单单据体id映射订单信息
		Map<Object, DynamicObject> stockMap = new HashMap<Object, DynamicObject>(stockArray.length);
		// Orders are keyed by their order entry pk; if two orders share one, the later one in the
		// array wins.
		for (int i = 0; i < stockArray.length; i++) {
			stockMap.put(stockArray[i].getDynamicObject("orderentryid").getPkValue(), stockArray[i]);
		}
		return stockMap;
	}

	/**
	 * 生产订单readset
	 *
	 * @return String
	 */
	private static String getStockSelects() {
		// These fields feed later steps: the timing, flag and mode fields feed getBFBillInfo; the
		// unit, demand and qtytype fields feed getCanBFQty; actissueqty feeds the status
		// calculation; and the department, bizstatus and project fields feed the page filters.
		return "orderno,baseunitid,mftdeptorgid," // 基本信息
				+ "orderentryid,orderentryid.bizstatus,baseqty," // 生产订单单据体 生产单单据体业务状态 生产基本数量
				+ "transactiontypeid,productid,productmasterid,"  // 单据类型 产品 产品main
				+ "stockentry," // 订单明细
				+ "stockentry.backflushtime," // 反冲时机
				+ "stockentry.isbackflush," // 自动倒冲
				+ "stockentry.issuemode," // 发放方式
				+ "stockentry.materialid," // 需求物料
				+ "stockentry.materialunitid," // 需求单位
				+ "stockentry.supplyorgid," // 供货组织
				+ "stockentry.warehouseid,"  + "stockentry.demandqty," // 数量
				+ "stockentry.qtytype,"  // 倒冲数量默认方式
				+ "stockentry.supplymode," // 供应类型
				+ "stockentry.supplierid," // 供应商
				+ "stockentry.location," // 货位
				+ "stockentry.childauxpropertyid," // 子辅助和属性
				+ "stockentry.unissueqty," // 未发量
				+ "stockentry.cansendqty," // 可发量
				+ "stockentry.materielmasterid," // 物料main
				+ "stockentry.actissueqty," // 关联发料量
				+ "stockentry.entryconfiguredcode," // 默认配置方案
				+ "transactiontypeid.returnbackflush," // 反冲扣减数量
				+ "bdproject";
	}
	
}
