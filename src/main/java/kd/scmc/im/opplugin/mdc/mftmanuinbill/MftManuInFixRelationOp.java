/*
 * Runs the "fixrelation" operation on completion receipt bills ("im_mdc_mftmanuinbill") for
 * co-product and by-product rows, marked by the isadd flag. Inside the transaction it collects the
 * flagged rows that are not type "C" and have no order row sequence. For each of them it appends a
 * copy of the matching "C" row to the referenced production order ("pom_mftorder", entry
 * "treeentryentity"), writes the new entry id and sequence back onto the receipt row, then saves
 * the orders. After the transaction, on bills not charged off, every flagged row with an empty
 * link collection gets its row link rebuilt through MftRowLinkUtils and one change-log record
 * ("pom_xmftorderlog") saved. Rows pass between these steps only as the same loaded DynamicObject
 * instances, so each field read later must be registered in onPreparePropertys.
 */
package kd.scmc.im.opplugin.mdc.mftmanuinbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.common.mdc.consts.XMftOrderChangeLogConsts;
import kd.scmc.im.common.mdc.utils.MftReqOutBillUtil;
import kd.scmc.im.common.mdc.utils.MftRowLinkUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @Description: 完工入库-修复关联-联副产品行
 * 
 */
public class MftManuInFixRelationOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MftManuInFixRelationOp.class);

    /**
     * Registers every header and entry field this plugin reads or writes, so that the framework
     * loads them into the data entities; a field read later but missing here would not be loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 头字段
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("ischargeoff");
        e.getFieldKeys().add("ischargeoffed");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("invscheme");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("auditor");
        // 分录字段
        e.getFieldKeys().add("billentry.manubill");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.manuentry");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.producttype");
        e.getFieldKeys().add("billentry.qualitystatus");

        e.getFieldKeys().add("billentry.material");
        e.getFieldKeys().add("billentry.receivalqty");// 数量
        e.getFieldKeys().add("billentry.receivedqty");// 已入库数量
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseqty");// 基本数量
        e.getFieldKeys().add("billentry.warehouse");// 仓库
        e.getFieldKeys().add("billentry.location");// 仓位

        e.getFieldKeys().add("billentry.srcbillnumber");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.srcbillid");
        e.getFieldKeys().add("billentry.srcbillentryseq");
        e.getFieldKeys().add("billentry.srcbillentryid");

        e.getFieldKeys().add("billentry.mainbillnumber");
        e.getFieldKeys().add("billentry.mainbillentity");
        e.getFieldKeys().add("billentry.mainbillid");
        e.getFieldKeys().add("billentry.mainbillentryseq");
        e.getFieldKeys().add("billentry.mainbillentryid");
        
        e.getFieldKeys().add("productionorg");
        
        //修复关联数据所用字段
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("billentry.manuentryid");
        e.getFieldKeys().add("billentry.manubillid");
        e.getFieldKeys().add("billentry.backflushstatus");//是否倒冲完成
		e.getFieldKeys().add("billentry.isadd");//是否联副产品
		e.getFieldKeys().add("billentry.materialmasterid");//物料
		e.getFieldKeys().add("billentry.baseunit");//基本单位
		e.getFieldKeys().add("billentry.workshopid");
		e.getFieldKeys().add("billentry.auxpty");//辅助属性
		e.getFieldKeys().add("billentry.lotnumber");//实际批次号
		e.getFieldKeys().add("billentry.unit2nd");//第二数量单位
		e.getFieldKeys().add("billentry.tracknumber");//跟踪号
		e.getFieldKeys().add("billentry.configuredcode");//配置编码
		e.getFieldKeys().add("billentry.qtyunit2nd");//第二数量
		e.getFieldKeys().add("billentry.pid");//父id
		e.getFieldKeys().add("billentry.billentry_lk");//关联关系
		e.getFieldKeys().add("billentry.materialname");//物料名称
		e.getFieldKeys().add("billentry.producedept");//生产部门
		e.getFieldKeys().add("billentry.seq");//行号
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataArray = e.getDataEntities();


    }

    /**
     * Runs inside the operation transaction, so order rows are appended and saved before
     * afterExecuteOperationTransaction rebuilds links against them; a save failure throws
     * KDBizException from here.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	DynamicObject[] dataArray = e.getDataEntities();

		// 表单操作标识tags
		String operationKey = e.getOperationKey();
		
		if ("fixrelation".equals(operationKey)) {
			//需要回写的联副副产品行
			List<DynamicObject> writeBackList = new ArrayList<DynamicObject>();
				for (DynamicObject manuInBill : dataArray) {
		            String billname = manuInBill.getDataEntityType().getName();
		            // Bills of any other entity type are passed over without touching their rows.
		            if (!"im_mdc_mftmanuinbill".equals(billname)) {
		                continue;
		            }
		            //获取单据分录
		            DynamicObjectCollection entryCol = manuInBill.getDynamicObjectCollection("billentry");
		            
		            for (DynamicObject eColRow : entryCol) {
		            	//联副产品
		            	Boolean isadd = eColRow.getBoolean("isadd");
		            	//来源制造单分录行号
		            	String manuentry = eColRow.getString("manuentry");
		            	//行类型
		            	String producttype = eColRow.getString("producttype");
		            	
		            	//是联副产品 && 行类型不是C && 无来源制造单分录
		            	if(isadd && !"C".equals(producttype) && StringUtils.isEmpty(manuentry)){
		            		// Selected rows are co-product or by-product rows (isadd true) whose
		            		// type is not "C" and whose order row sequence (manuentry) is empty,
		            		// meaning they are not yet tied to a specific order row.
		            		writeBackList.add(eColRow);
		            	}
		            }
		                
		        }
				
				// Rows from all bills are pooled into one call, so a production order shared by
				// several bills is loaded and saved once.
				if(!writeBackList.isEmpty()){
					this.writeBackMftOrder(writeBackList);
				}
		}
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 表单操作标识tags
        String operationKey = e.getOperationKey();

        // 获取单据主数据实体
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // Only the first selected row's entity name decides whether the link fix runs; the list
        // must hold at least one row.
        String name = selectedRows.get(0).getDataEntity().getDataEntityType().getName();

		// 获取操作结果，获取选择的数据包
		DynamicObject[] dataEntities = e.getDataEntities();

		if ("fixrelation".equals(operationKey) && "im_mdc_mftmanuinbill".equals(name)) {
			updateFixLink(dataEntities);
		}
		
		// Called for every operation key, not only "fixrelation", with the full selected-row list.
		MftOrderChargeAgainstUtils.calMftChargeAgainst(operationKey, selectedRows);
    }
    
    /**修复关联后更新联副产品行的关联关系
     * @param dataEntities
     */
    private void updateFixLink(DynamicObject[] dataEntities) {
		// Bills flagged ischargeoff are skipped entirely. For the others, each row with isadd true
		// and no link records gets its link rebuilt and one change-log record saved, so a bill
		// with three such rows produces three log saves.
		for (DynamicObject dataEntity : dataEntities) {
			Object billPkId = dataEntity.getPkValue();
			Boolean ischargeoff = dataEntity.getBoolean("ischargeoff");// 是否已对冲
	        if (!ischargeoff) {
	        	DynamicObjectCollection billentryCollection = dataEntity.getDynamicObjectCollection("billentry");
		        for (DynamicObject row : billentryCollection) {
		        	Boolean isadd = row.getBoolean("isadd");
		            DynamicObjectCollection linkRows = row.getDynamicObjectCollection("billentry_lk");
		            // The test does not check producttype or manuentry, so it also catches flagged
		            // rows that were never passed to writeBackMftOrder, as long as their link
		            // collection is empty.
		            if (isadd && linkRows.isEmpty()) {
		                fixRowLink(row, billPkId);
		                insertXmftOrderLog(row, dataEntity);
		             }
		        }
	        }
	        
	   }
   }
    
    /**
     * Passes MftRowLinkUtils the target bill type and entry key, the source order type and its
     * entry key, the target row field holding the source row sequence ("manuentry"), the receipt
     * bill id and the order number read from the row's manubill field.
     */
    private void fixRowLink(DynamicObject row, Object billPkId) {
    	String targetEntityNumber = "im_mdc_mftmanuinbill";
        String targetEntryKey = "billentry";
        String manubill = row.getString("manubill");
        Object targetBillId = billPkId;
        String srcRowSeqFld = "manuentry";
        String srcBillNo = manubill;
        String srcBillTypeFld =  "pom_mftorder";
        String srcEntryFld = "treeentryentity";
        MftRowLinkUtils.fixRowLink(targetEntityNumber, targetEntryKey, srcBillTypeFld, srcEntryFld, srcRowSeqFld, targetBillId, srcBillNo);
    }
    
    /**回写单据关联生产订单联副产品行
     * @param wBackList
     */
    public void writeBackMftOrder(List<DynamicObject> wBackList){
    	
    	// Groups the rows by manuentryid, the id of the "C" order row they belong under; for
    	// example rows A and B with manuentryid 501 give {501: [A, B]}, and both become new rows
    	// under order row 501.
    	Map<Long,List<DynamicObject>> mftEntryMap = new HashMap<Long,List<DynamicObject>>(20);
    	//制造单分录ID
    	Set<Long> manuentryidSet = new HashSet<Long>(16);
    	//制造单ID
    	Set<Long> orderidSet = new HashSet<Long>(16);
    	//物料ID
    	Set<Long> materailSet = new HashSet<Long>(16);
    	for(DynamicObject dym:wBackList){
    		Long manuentryid = dym.getLong("manuentryid");
    		if(mftEntryMap.containsKey(manuentryid)){
    			List<DynamicObject> list = mftEntryMap.get(manuentryid);
    			list.add(dym);
    			mftEntryMap.put(manuentryid, list);
    		}else{
    			List<DynamicObject> list = new ArrayList<DynamicObject>(8);
    			list.add(dym);
    			mftEntryMap.put(manuentryid, list);
    		}
    		
    		manuentryidSet.add(dym.getLong("manuentryid"));
    		// Order ids are collected separately so that each order is loaded once, however many
    		// rows point into it.
    		orderidSet.add(dym.getLong("manubillid"));
    		materailSet.add(dym.getLong("materialmasterid"));
    	}
    	
    	if(!manuentryidSet.isEmpty()){
    		//查询物料ID对应的生产物料ID
    		Map<Long,DynamicObject>  materialMap = this.getMaterialInfo(materailSet);
    		//预生成分录ID
    		long[] mftentryIds = this.getmftOrderIds();
    		int eindex = 0;
    		//制造单
    		List<DynamicObject> orderList = new ArrayList<DynamicObject>(10);
    		Iterator<Long> iterator = orderidSet.iterator();
    		while(iterator.hasNext()){
    			Long next = iterator.next();
    			// Each order is loaded in full so its entry collection can be extended and saved;
    			// when no order exists for the id it is skipped and its receipt rows keep their
    			// old values.
    			DynamicObject mftdym = BusinessDataServiceHelper.loadSingle(next, "pom_mftorder");
    			if(mftdym == null){
    				continue;
    			}
    			//制造单分录
    			DynamicObjectCollection mentryCol = mftdym.getDynamicObjectCollection("treeentryentity");
    			// index starts at the current row count and rowCount is fixed before the loop, so
    			// appended rows are not rescanned. An order with 5 rows that gains two new rows
    			// numbers them seq 6 and 7.
    			int index = mentryCol.size();
    			int rowCount = mentryCol.size();
    			for(int i=0;i<rowCount;i++){
    				DynamicObject mentryColRow = mentryCol.get(i);
    				// Only "C" rows are matched against the map; a receipt row whose manuentryid
    				// names a row of another type gains no order row.
    				if("C".equals(mentryColRow.getString("producttype"))){
    					Long entryRowid = (Long)mentryColRow.getPkValue();
    					if(mftEntryMap.containsKey(entryRowid)){
    						List<DynamicObject> list = mftEntryMap.get(entryRowid);
    						for(DynamicObject mbillRow:list){
    							index = index + 1;
        						//拷贝已有一行
        						DynamicObject billEntry = (DynamicObject)OrmUtils.clone(mentryColRow, false, true);
        						billEntry.set("id", mftentryIds[eindex]);
        						billEntry.set("seq", index);
        						billEntry.set("pid", entryRowid);
    							
    		    				//赋值
    		    				this.insertEntryData(mentryColRow,billEntry,mbillRow,materialMap);
    		    				
    			    			// 更新联副产品行-字段赋值
    		    				mbillRow.set("srcbillentryid",mftentryIds[eindex]);// 来源制造订单分录ID
    		    				mbillRow.set("srcbillentryseq", index);// 来源制造订单行号
    		    				
    		    				mbillRow.set("mainbillentryid",mftentryIds[eindex]);// 来源制造订单分录ID
    		    				mbillRow.set("mainbillentryseq", index);// 来源制造订单行号
    		    				
    		    				//生产订单分录ID
    		    				mbillRow.set("manuentryid", mftentryIds[eindex]);
    		    				//生产订单行号
    		    				mbillRow.set("manuentry", index);
    		    				//父行ID
    		    				mbillRow.set("pid", entryRowid);
    			    				
    		    				eindex = eindex + 1;
    		    				// A block holds 1000 ids, so the 1001st new row in one call
    		    				// triggers a second genLongIds call.
    		    				if(eindex >=1000){
    		    					eindex = 0;
    		    					mftentryIds = getmftOrderIds();
    		    				}
    		    				//给生产订单分录加一行
    		    				mentryCol.add(billEntry);
        					}
    					}
    				}
    			}
    			// Every loaded order is added for saving, including orders where no row matched.
    			orderList.add(mftdym);
    		}
    		
    		if(!orderList.isEmpty()){
    			// Orders are saved through the standard save operation; on failure all error and
    			// validation messages are concatenated without separators and thrown, which aborts
    			// the surrounding operation.
    			OperationResult saveOperate = SaveServiceHelper.saveOperate("pom_mftorder", orderList.toArray(new DynamicObject[]{}), OperateOption.create());
    			if( !saveOperate.isSuccess()){
    				List<IOperateInfo> allErrorOrValidateInfo = saveOperate.getAllErrorOrValidateInfo();
    				StringBuilder builder = new StringBuilder();
    				for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
    					   builder.append(iOperateInfo.getMessage());
    					}
    				throw new KDBizException(builder.toString());
    			}
    		}
    	}
    }

    /**获取生产订单所有分录字段
     * @return
     */
    public static Set<String> getAllMftOrderEentryFields(String orderName){
    	// Reads the field keys of the "treeentryentity" entry from the cached metadata of the
    	// named entity type.
    	MainEntityType mainType = EntityMetadataCache.getDataEntityType(orderName);
		EntityType subEntryType = mainType.getAllEntities().get("treeentryentity");
		
		Set<String> keySet = subEntryType.getFields().keySet();
		
		return keySet;
    }
    
    /**
     * 插入分录数据
     */
    private void insertEntryData(DynamicObject mentryColRow, DynamicObject billEntry, DynamicObject mbillRow,Map<Long, DynamicObject> materialMap) {
    	//物料ID、单位 (计划单位),单位ID、基本单位ID、辅助属性ID、实际批次号、仓库、仓位
       	Long materialmasterid = mbillRow.getLong("materialmasterid");
       	//数量
       	BigDecimal receivalqty = mbillRow.getBigDecimal("receivalqty");
       	//基本数量
       	BigDecimal baseqty = mbillRow.getBigDecimal("baseqty");
       	//基本单位
       	DynamicObject baseunit = mbillRow.getDynamicObject("baseunit");
       	//第二单位
       	DynamicObject unit2nd = mbillRow.getDynamicObject("unit2nd");
       	// The second quantity stays zero when the receipt row has no second unit. Otherwise the
       	// base quantity is converted between the second unit and the base unit, which must then be
       	// set; any conversion message is thrown as an error.
       	BigDecimal qtyunit2nd = BigDecimal.ZERO;
        if (unit2nd != null) {
        	StringBuilder errMsg2 = new StringBuilder();
            qtyunit2nd = UnitConvertHelper.calculateNewQty(baseqty,
                    (Long) unit2nd.getPkValue(), (Long) baseunit.getPkValue(),
                    materialmasterid, errMsg2);
            if (errMsg2.length() > 0) {
                throw new KDBizException(errMsg2.toString());
            }
		}
        //辅助属性
        DynamicObject auxpty = mbillRow.getDynamicObject("auxpty");
        //实际批次号
        String lotnumber = mbillRow.getString("lotnumber");
        //仓库 //仓位
        DynamicObject warehouse = mbillRow.getDynamicObject("warehouse");
        DynamicObject location = mbillRow.getDynamicObject("location");
        //配置编码 跟踪号
        DynamicObject configuredcode = mbillRow.getDynamicObject("configuredcode");
        DynamicObject tracknumber = mbillRow.getDynamicObject("tracknumber");
        //质量状态
        String qualitystatus = mbillRow.getString("qualitystatus");// 质量状态
        
        //生产物料
       	DynamicObject mftMaterial = materialMap.get(materialmasterid);
       	// Each material must have a production info record from getMaterialInfo; otherwise the
       	// operation fails with a message naming the material number.
       	if (mftMaterial == null) {
       		throw new KDBizException(String.format(ResManager.loadKDString("%s物料没有找到对应的生产信息。", "MftManuInFixRelationOp_4",
       				"scmc-im-opplugin"), mbillRow.getDynamicObject("material").getDynamicObject("masterid").getString("number")));
       	}
       	//生产单位
       	DynamicObject mftunit = mftMaterial.getDynamicObject("mftunit");//生产物料的单位
       	//物料
       	DynamicObject masterid = mftMaterial.getDynamicObject("masterid");
       	
       	//换算单位之间的转换率 基本数量/换算率 
       	StringBuilder errMsg = new StringBuilder();
        // The production quantity is derived from the base quantity with the material's production
        // unit, and conversion errors are raised the same way as for the second quantity.
        BigDecimal qty = UnitConvertHelper.calculateNewQty(baseqty,
               (Long) mftunit.getPkValue(), (Long) baseunit.getPkValue(),
               materialmasterid, errMsg);
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
        
        //入库数量
        BigDecimal quainwaqty = BigDecimal.ZERO;
        //待检入库数量
        BigDecimal waitcheckqty = BigDecimal.ZERO;
        //不合格入库数量
        BigDecimal unquainwaqty = BigDecimal.ZERO;
        //报废出库数量
        BigDecimal scrinwaqty = BigDecimal.ZERO;
        
    	Set<String> eentityfields = MftManuInFixRelationOp.getAllMftOrderEentryFields("pom_mftorder");

        // producttype is replaced by the receipt row's own type, so the cloned row stops being a
        // "C" row. The material fields take the production info record and its master.
        billEntry.set("producttype", mbillRow.getString("producttype"));
        billEntry.set("materielmasterid", masterid);
        billEntry.set("material", mftMaterial);// 物料
        // Receipt totals copied from the "C" row are reset to zero because the new row has
        // received nothing yet.
        billEntry.set("quainwaqty", quainwaqty);
        billEntry.set("unquainwaqty", unquainwaqty);
        billEntry.set("waitcheckqty", waitcheckqty);
        billEntry.set("scrinwaqty", scrinwaqty);
        billEntry.set("stockqty", BigDecimal.ZERO);// 已入库数量
        // 设置默认值
        billEntry.set("qty", qty);// 生产数量
        billEntry.set("unit", mftunit);// 生产单位
        billEntry.set("iscontrolqty", false);
        billEntry.set("yieldrate", 1);
        //入库上下限
        billEntry.set("rcvinhighlimit", 0);
        billEntry.set("rcvinlowlimit", 0);
        //报工上下限
        billEntry.set("repmaxrate", 0);
        billEntry.set("repminrate", 0);
        billEntry.set("repminqty", baseqty);
        billEntry.set("repmaxqty", baseqty);
        //计划基本数量
        billEntry.set("planbaseqty", baseqty);
        billEntry.set("planqty", qty);
        billEntry.set("estscrapqty", BigDecimal.ZERO);
        billEntry.set("baseunit", baseunit);
        billEntry.set("baseqty", baseqty);
        billEntry.set("inwarmax", baseqty);
        billEntry.set("inwarmin", baseqty);
        
        
        // Second unit, lot, auxiliary property, warehouse, location, track number and
        // configuration code come from the receipt row instead of the cloned "C" row.
        billEntry.set("auxptyunit", unit2nd);
        billEntry.set("auxptyqty", qtyunit2nd);
        billEntry.set("batchno", lotnumber);
        billEntry.set("auxproperty", auxpty);
        billEntry.set("warehouse", warehouse);
        billEntry.set("location", location);
        billEntry.set("tracknumber", tracknumber);
        billEntry.set("configuredcode", configuredcode);

        billEntry.set("isconreportqty", false);
        billEntry.set("isinspection", false);
        //投入BOM版本
        billEntry.set("manuversion", null);
        billEntry.set("bomid", null);
        billEntry.set("ecnversion", null);
        //工序路线
        billEntry.set("processroute", null);
        billEntry.set("routereplace", null);

        // Cumulative progress counters such as report, rework, scrap and material cost quantities
        // start at zero.
        billEntry.set("pickingpairs", 0);
        billEntry.set("rptqty", 0);
        billEntry.set("reworkqty", 0);
        billEntry.set("mtlcostqty", 0);
        billEntry.set("reworkqty", 0);
        billEntry.set("workwasteqty", 0);
        billEntry.set("scrapqty", 0);
        
        // 来源单据信息置空
        billEntry.set("sourcebilltype", null);
        billEntry.set("sourcebillnumber", null);
        billEntry.set("sourceentryseq", null);

    }
    
    /** 
     * 获取订单分录ID
     */
    private long[] getmftOrderIds(){
    	ORM orm = ORM.create();
    	// Each call reserves 1000 ids for "pom_mftorder" entries; ids left unused are not
    	// returned.
    	long[] ids = orm.genLongIds("pom_mftorder", 1000);
    	return ids;
    }
    /**查物料信息
     * @return
     */
    private Map<Long, DynamicObject> getMaterialInfo(Set<Long> materailSet){
    	// Loads the production info records whose master id is in the set and keys them by master
    	// id; if two records share a master id, the one loaded last wins, and masters without a
    	// record are simply absent.
    	Map<Long, DynamicObject> resultMap = new HashMap<Long, DynamicObject>(20);

        //查询生产物料信息
        QFilter materialFilter = new QFilter("masterid.id", "in", materailSet);
        String qmftsql = "id,masterid,mftunit";

        DynamicObject[] mftinfo = BusinessDataServiceHelper.load("bd_materialmftinfo", qmftsql, new QFilter[] {materialFilter});
        for(DynamicObject infodym:mftinfo){
        	DynamicObject masterid = infodym.getDynamicObject("masterid");
        	resultMap.put((Long)masterid.getPkValue(), infodym);
        }
    	
    	return resultMap;
    }
    
    private DynamicObject insertXmftOrderLog(DynamicObject row, DynamicObject manuBill) {
        // Each call builds and saves one log record by itself, so logs are saved one row at a time
        // after the main transaction.
        DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject("pom_xmftorderlog");

        this.dealXMftOrderChangeLog(xmftOrderlog, manuBill, row);
        // 保存完工入库联副产品行数据到生产订单变更日志单
        SaveServiceHelper.save(new DynamicObject[]{xmftOrderlog});
        return xmftOrderlog;
    }
    
    private void dealXMftOrderChangeLog(DynamicObject xmftOrderlog, DynamicObject manubill, DynamicObject row) {

        // 基本字段
        xmftOrderlog.set("changestatus", "B");
        xmftOrderlog.set("changetype", "A");
        xmftOrderlog.set("xbillid", manubill.getPkValue());
        xmftOrderlog.set("xbillno", manubill.get("billno"));
        xmftOrderlog.set("biztime", manubill.get("bookdate"));
        //修复关联产品生成
        xmftOrderlog.set("xreason", ResManager.loadKDString("完工入库手工新增联副产品行", "MftManuInFixRelationOp_0", "scmc-im-opplugin"));
        // The log's organization is the bill's production organization and its creator (set below)
        // is the bill's auditor, not the current user.
        xmftOrderlog.set("org", manubill.get("productionorg"));
        // 来源单据为生产订单
        xmftOrderlog.set("srcbillid", row.get("manubillid"));
        xmftOrderlog.set("srcbillno", row.get("manubill"));
        // 来源单据分录为生产订单分录
        xmftOrderlog.set("srcbillentryid", row.get("manuentryid"));
        xmftOrderlog.set("srcbillentryseq", row.get("manuentry"));
        // 值为当前完工入库联副产品行
        xmftOrderlog.set("xbillentryid", row.getPkValue());
        xmftOrderlog.set("xbillentryseq", row.get("seq"));

        xmftOrderlog.set("creator", manubill.get("auditor"));
        // 分录查询sql
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.seq,treeentryentity.producttype,treeentryentity.material,treeentryentity.iscontrolqty,"
                + "treeentryentity.baseqty,treeentryentity.inwarmin,treeentryentity.planendtime,treeentryentity.rcvinhighlimit,treeentryentity.rcvinlowlimit,"
                + "treeentryentity.transmittime,transactiontype,treeentryentity.qty,treeentryentity.planpreparetime,treeentryentity.planbegintime,"
                + "treeentryentity.batchno,treeentryentity.inwardept.name,treeentryentity.warehouse.name,treeentryentity.location.name,"
                + "treeentryentity.unit.precision,treeentryentity.baseunit.precision,treeentryentity.baseunit.precisionaccount,treeentryentity.unit.precisionaccount";

        // After writeBackMftOrder has run in the same operation, manuentryid holds the new order
        // row id, so this query reads the row that was just appended.
        QFilter qFilter = new QFilter("treeentryentity.id", "=", (Long) row.get("manuentryid"));
        // 映射关系
        Map<String, Object> rowMap = new HashMap<>(64);

        // The "none" text stands in for empty names and batch numbers, and the control flag is
        // shown as a "yes" or "no" text rather than a boolean.
        String nullName = ResManager.loadKDString("无", "MftManuInFixRelationOp_1", "scmc-im-opplugin");
        String isControl = ResManager.loadKDString("是", "MftManuInFixRelationOp_2", "scmc-im-opplugin");

        // The data set is closed by try-with-resources; the filter is on a single entry id, and if
        // several rows came back the last one would overwrite the map.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderEntry", "pom_mftorder", selectFields,
                new QFilter[]{qFilter}, "")) {
            while (dataSet.hasNext()) {
                Row mftRow = dataSet.next();
                int basePrecision = mftRow.getInteger("treeentryentity.baseunit.precision");
                int precision = mftRow.getInteger("treeentryentity.unit.precision");
                String basePrecisionaccount = mftRow.getString("treeentryentity.baseunit.precisionaccount");
                String precisionaccount = mftRow.getString("treeentryentity.unit.precisionaccount");

                // Zero quantities are stored as the integer 0; others become plain strings scaled
                // to the unit precision, using the rounding mode from
                // MftReqOutBillUtil.getPrecisionaccount. For example, a base quantity of 12.5 with
                // precision 2 is stored as "12.50".
                rowMap.put("id", mftRow.getLong("id"));
                rowMap.put("billno", mftRow.getString("billno"));
                rowMap.put("billstatus", mftRow.getString("billstatus"));
                rowMap.put("treeentryentity.id", mftRow.getLong("treeentryentity.id"));
                rowMap.put("treeentryentity.seq", mftRow.getString("treeentryentity.seq"));
                // 产品类型
                rowMap.put("treeentryentity.producttype", mftRow.getString("treeentryentity.producttype"));
                //物料
                rowMap.put("treeentryentity.material", mftRow.getLong("treeentryentity.material"));
                //计划基本数量
                rowMap.put("treeentryentity.baseqty", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.baseqty")) == 0
                        ? 0
                        : (mftRow.getBigDecimal("treeentryentity.baseqty").setScale(basePrecision,
                        MftReqOutBillUtil.getPrecisionaccount(basePrecisionaccount))).toPlainString());
                //计划数量
                rowMap.put("treeentryentity.qty", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.qty")) == 0
                        ? 0
                        : (mftRow.getBigDecimal("treeentryentity.qty").setScale(precision,
                        MftReqOutBillUtil.getPrecisionaccount(precisionaccount))).toPlainString());
                // 计划准备时间
                rowMap.put("treeentryentity.planpreparetime", mftRow.getDate("treeentryentity.planpreparetime"));
                // 计划开工时间
                rowMap.put("treeentryentity.planbegintime", mftRow.getDate("treeentryentity.planbegintime"));
                // 计划完工时间
                rowMap.put("treeentryentity.planendtime", mftRow.getDate("treeentryentity.planendtime"));
                
                // 入库部门
                rowMap.put("treeentryentity.inwardept.name", mftRow.getString("treeentryentity.inwardept.name") == null ? nullName : mftRow.getString("treeentryentity.inwardept.name"));
                // 入库仓库名称
                rowMap.put("treeentryentity.warehouse.name", mftRow.getString("treeentryentity.warehouse.name") == null ? nullName : mftRow.getString("treeentryentity.warehouse.name"));
                // 入库仓位名称
                rowMap.put("treeentryentity.location.name", mftRow.getString("treeentryentity.location.name") == null ? nullName : mftRow.getString("treeentryentity.location.name"));
                // 是否控制数量
                if (!mftRow.getBoolean("treeentryentity.iscontrolqty")) {
                    // A false control flag switches the label to the "no" text; otherwise the
                    // "yes" text set before the loop is kept.
                    isControl = ResManager.loadKDString("否", "MftManuInFixRelationOp_3", "scmc-im-opplugin");
                }
                rowMap.put("treeentryentity.iscontrolqty", isControl);
                
                //入库上限
                rowMap.put("treeentryentity.rcvinhighlimit", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinhighlimit")) == 0
                        ? 0
                        : mftRow.getBigDecimal("treeentryentity.rcvinhighlimit").toPlainString());
                //入库下限
                rowMap.put("treeentryentity.rcvinlowlimit", BigDecimal.ZERO.compareTo(mftRow.getBigDecimal("treeentryentity.rcvinlowlimit")) == 0
                        ? 0
                        : mftRow.getBigDecimal("treeentryentity.rcvinlowlimit").toPlainString());
                
                // 批次号
                String bacthno = nullName;
                // A null or blank batch number is shown as the "none" text.
                if (!StringUtils.isBlank(mftRow.getString("treeentryentity.batchno"))) {
                    bacthno = mftRow.getString("treeentryentity.batchno");
                }
                rowMap.put("treeentryentity.batchno", bacthno);
            }
        }

        // The detail line is added only when the order row was found; otherwise the log is saved
        // with header fields only.
        if (!rowMap.isEmpty()) {
        	
        	DynamicObjectCollection entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
        	DynamicObject addNew = entryentity.addNew();

            // The map pairs each log detail column with a key of rowMap; a key missing from rowMap
            // sets that column to null.
            Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
            // 按日志字段与订单字段的对应关系赋值
            for (Map.Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
                String xMftOrderChangeLogColName = m.getKey();
                String orderName = m.getValue();
                addNew.set(xMftOrderChangeLogColName, rowMap.get(orderName));
            }
        }

    }
    
}
