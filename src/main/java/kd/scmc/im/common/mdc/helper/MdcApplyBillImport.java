/*
 * Post-import processing for a production material requisition or return apply bill.
 * doAfterImportData runs the steps in a fixed order: checkData, initData, bizDataCheck,
 * defaultValue and relationValue. Each failure goes through addCancelMessage, which cancels the
 * import event. initData fills id_warehouseDyObjMap, and the location checks in bizDataCheck read
 * that map, so it must be filled before they run. defaultValue resolves the order and stock entity
 * keys from the material type before it queries orders, then replays material and quantity changes
 * on each entry through ImApplyBillPropChanged so the row is defaulted as if it had been edited on
 * the form.
 */
package kd.scmc.im.common.mdc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.business.helper.BillUnitAndQtytHelper;
import kd.scmc.im.business.helper.BizTypeHelper;
import kd.scmc.im.business.helper.CurrencyHelper;
import kd.scmc.im.business.helper.LineTypeHelper;
import kd.scmc.im.formplugin.ImApplyBillPropChanged;
import kd.scmc.im.formplugin.mdc.mftreqbill.MdcApplyBillUtils;
import kd.scmc.im.utils.BigDecimalUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 
 * <p>
 * 生产领料申请 ，生产退料申请 数据导入助手类
 * </p>
 */
public class MdcApplyBillImport {

	/**导入事件参数对象**/
	private ImportDataEventArgs e;
	
	/**单据模型**/
	private IDataModel model;
	
	/**视图**/
    private IFormView view;
    
    /**插件**/
	private AbstractFormPlugin plugin;

    /**
     * Both entity keys are null until defaultValue resolves them from the material type with
     * MdcApplyBillUtils.getEntityName, using index 0 for the order and 1 for the stock record;
     * every order and stock query depends on them.
     */
    private String mftOrderEntityKey;//生产订单单据key
    private String mftStockEntityKey;//生产订单备料单据key
    
    /**
     * Warehouses keyed by id, filled once by initData from every entry's supply and transfer-out
     * warehouse and read by isLegalLocationInWarehouse during bizDataCheck.
     */
    Map<Long,DynamicObject> id_warehouseDyObjMap = new HashMap<>(16);
    /**
     * 初始化入参
     * @param e							导入事件参数对象
     * @param model						单据模型
     * @param view						视图
     * @param plugin					插件
     */
	public MdcApplyBillImport(ImportDataEventArgs e, IDataModel model, IFormView view,AbstractFormPlugin plugin) {
		// The constructor only keeps references; nothing is read or checked until
		// doAfterImportData is called.
		this.e = e;
		this.model = model;
		this.view = view;
		this.plugin = plugin;
	}



	/**
     * <p>
     * 导入后逐单处理：校验、初始化并赋默认值
     * </p>
     */
    public void doAfterImportData() {

		// 1、基础校验
    	boolean isOk =  checkData();
        // A missing org stops everything here, because the later lookups for inventory org,
        // settlement org, department and currency all start from the org.
        if(!isOk)return;
		// 2、初始化 数据
        initData(); 
        
        // 3、业务数据校验
        boolean bizIsOk =  bizDataCheck();
        // bizDataCheck checks every entry before it returns false, so each bad warehouse or
        // location pair has already been reported when defaulting is skipped.
        if(!bizIsOk) return;
        
        // 4、默认值赋值
        defaultValue();
        
        // 5、关联值赋值
        relationValue();
        
        
    }
    
    /**
     * 1、基础校验(非空检验)
     * @return 
     */
    private boolean checkData() {
    	
        // Only the org is required at this stage; bill type and requisition type are checked
        // later, together with the business rules.
        DynamicObject dataEntity = model.getDataEntity();
        
        /**申请组织**/
        Object orgObj = dataEntity.get("org");
        if(MdcApplyBillImportHelper.isEmpty(orgObj)) {
        	String err = ResManager.loadKDString("申请组织不能为空", "MdcApplyBillImport_0", "scmc-mm-mdc");
        	addCancelMessage(err);
        	return false;
        }
        return true;
    }
    
    
    /**
     * 初始化
     */
	private void initData() {
		DynamicObject dataEntity = model.getDataEntity();
		/**物料分录集合**/
		DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
		
		/**仓库ID集合**/
		Set<Long> bd_warehouseIds = new HashSet<>(16);
		// Supply and transfer-out warehouses are collected into one set, so a single cached load
		// covers every location check and repeated ids are loaded once.
		for (DynamicObject entry : billentryColl) {
			
			/**仓库**/
			Object warehouseObj = entry.get("warehouse");
			Long warehouseId = MdcApplyBillImportHelper.getDyObjId(warehouseObj);
			if(!MdcApplyBillImportHelper.isEmpty(warehouseId)) bd_warehouseIds.add(warehouseId);
			
			/**调出仓库**/
			Object outwarehouseidObj = entry.get("outwarehouseid");
			Long outwarehouseId = MdcApplyBillImportHelper.getDyObjId(outwarehouseidObj);
			if(!MdcApplyBillImportHelper.isEmpty(outwarehouseId)) bd_warehouseIds.add(outwarehouseId);
			
		}
		// With no warehouses on any entry the map stays empty; isLegalLocationInWarehouse only
		// reads it when an entry has a warehouse id.
		if(!bd_warehouseIds.isEmpty()) {
			Map<Object, DynamicObject> warehouseMap = BusinessDataServiceHelper.loadFromCache(bd_warehouseIds.toArray(),"bd_warehouse");
			for (DynamicObject warehouseDyObj : warehouseMap.values()) {
				// Entries are keyed by each loaded object's own Long id, which matches the Long
				// ids the location check looks up.
				id_warehouseDyObjMap.put(warehouseDyObj.getLong("id"), warehouseDyObj);
			}
		}
	}



	/**
     * 2、业务数据校验
     * @return 
     */
	private boolean bizDataCheck() {
		
		// Header checks return at the first failure, while entry checks keep going and clear this
		// flag, so every bad row adds its own message.
		boolean isOkBizCheck = true;
        DynamicObject dataEntity = model.getDataEntity();
        
        /**单据类型**/
        Object billtypeObj = dataEntity.get("billtype");
        if(MdcApplyBillImportHelper.isEmpty(billtypeObj)) {
        	 addCancelMessage(ResManager.loadKDString("单据类型不能为空", "MdcApplyBillImport_3", "scmc-mm-mdc"));
        	 return false;
        }
        
        /**领料类型**/
        Object reqtypeObj = dataEntity.get("reqtype");
        if(MdcApplyBillImportHelper.isEmpty(reqtypeObj)) {
        	 addCancelMessage(ResManager.loadKDString("领料类型不能为空", "MdcApplyBillImport_4", "scmc-mm-mdc"));
        	 return false;
        }
        
   	 	/**单据类型**/
        DynamicObject billtype = dataEntity.getDynamicObject("billtype");
        // billtype is known to be non-empty at this point because of the check above.
        String billtypeNumber = billtype.getString("number");
        
        // Allowed requisition type codes depend on the bill type: A or B for requisition bills, C
        // or D for return bills and E for feed bills. For example, a return bill imported with
        // type A is cancelled with MdcApplyBillImport_6. Any other bill type number skips this
        // check.
        if("im_mdc_mftreqapplybill_BT_S".equals(billtypeNumber)
        		||"im_mdc_omreqapplybill_BT_S".equals(billtypeNumber)) {   //生产领料申请单
        	List<String> reqtypeList = Arrays.asList("A","B");
        	// contains compares with equals, so reqtypeObj passes only when it is a String equal
        	// to one of the listed codes.
        	if(!reqtypeList.contains(reqtypeObj)) {
        		addCancelMessage(ResManager.loadKDString("单据类型为领料申请,领料类型只能为：定额领料/超额领料", "MdcApplyBillImport_5", "scmc-mm-mdc"));
        		return false;
        	}
        	
        }else if("im_mdc_mftbackapplybill_BT_S".equals(billtypeNumber)) {//生产退料申请单
        	List<String> reqtypeList = Arrays.asList("C","D");
        	if(!reqtypeList.contains(reqtypeObj)) {
        		addCancelMessage(ResManager.loadKDString("单据类型为退料申请,领料类型只能为：定额退料/超额退料", "MdcApplyBillImport_6", "scmc-mm-mdc"));
        		return false;
        	}
        	
        }else if("im_mdc_mftfeedapplybill_BT_S".equals(billtypeNumber)){ //生产补料申请单
        	if(!"E".equals(reqtypeObj)) {
        		addCancelMessage(ResManager.loadKDString("单据类型为补料申请,领料类型只能为：补料", "MdcApplyBillImport_7", "scmc-mm-mdc"));
        		return false;
        	}
        }
        
        /**物料分录集合**/
		DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
		// The messages added in this loop carry no row number, so several bad rows produce
		// repeated identical texts.
		for (DynamicObject entry : billentryColl) {
			/**仓库**/
			Object warehouseObj = entry.get("warehouse");
			/**仓位**/
			Object locationObj = entry.get("location");
			
			Long warehouseId  = MdcApplyBillImportHelper.getDyObjId(warehouseObj);
			Long locationId = MdcApplyBillImportHelper.getDyObjId(locationObj);
			
			// The supply location must belong to the supply warehouse; a location with no
			// warehouse fails, and an empty location always passes.
			boolean isLegalLocationInWarehouse = isLegalLocationInWarehouse(warehouseId,locationId);
			if(!isLegalLocationInWarehouse) {
				addCancelMessage(ResManager.loadKDString("供货仓位值不在供货仓库对应可选仓位的范围之内,请重新修改后引入", "MdcApplyBillImport_8", "scmc-mm-mdc"));
				isOkBizCheck = false;
			}
			
			 /**调出仓库**/
	        Object outwarehouseidObj = entry.get("outwarehouseid");
	        Long outwarehouseId  = MdcApplyBillImportHelper.getDyObjId(outwarehouseidObj);
			
			 /**调出仓位**/
	        Object outlocationObj = entry.get("outlocation");
	        Long outlocationId = MdcApplyBillImportHelper.getDyObjId(outlocationObj);
	        // The transfer-out pair follows the same rule; either failure marks the whole check as
	        // failed, but the loop still goes on to later rows.
	        boolean isLegalOutLocationInWarehouse = isLegalLocationInWarehouse(outwarehouseId,outlocationId);
			if(!isLegalOutLocationInWarehouse) {
				addCancelMessage(ResManager.loadKDString("调出仓位值不在调出仓库对应可选仓位的范围之内,请重新修改后引入", "MdcApplyBillImport_9", "scmc-mm-mdc"));
				isOkBizCheck = false;
			}
			
		}
		return isOkBizCheck;
	}

    
    /**
     * 默认值赋值
     */
	private void defaultValue() {
		DynamicObject dataEntity = model.getDataEntity();
		/**申请组织**/
        Object orgObj = dataEntity.get("org");
        Long orgId  = MdcApplyBillImportHelper.getDyObjId(orgObj);
        /**库存组织**/
        Object invorgObj = dataEntity.get("invorg");
        // When no inventory org was imported, the apply org itself is used, but only if its
        // fisinventory flag is set.
        if(MdcApplyBillImportHelper.isEmpty(invorgObj)) {
        	/**申请组织*/
        	DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId,"bos_org");
        	//判断是否是库存组织
        	if(bosOrg.getBoolean("fisinventory")){
        		dataEntity.set("invorg", bosOrg);
        		invorgObj = bosOrg;
        	}
        }
        // This runs again after the fallback, so it rejects both a missing inventory org and an
        // apply org without the inventory function, and stops all defaulting.
        if(MdcApplyBillImportHelper.isEmpty(invorgObj)) {
        	String err = ResManager.loadKDString("获取不到默认库存组织，请引入库存组织或修改申请组织的库存职能", "MdcApplyBillImport_1", "scmc-mm-mdc");
        	addCancelMessage(err);
        	return;
        }
        
        /**物料类型，为空时按应用带出**/
        String materialtypeStr = "";
        Object materialtypeObj = dataEntity.get("materialtype");
		// The form's app id picks the default material type: "pom" gives A and "om" gives C. Other
		// app ids leave the field unset.
		if(MdcApplyBillImportHelper.isEmpty(materialtypeObj)) {
	        String appId = view.getFormShowParameter().getAppId();
	        if(StringUtils.equals("pom", appId)){//PP
	        	model.setValue("materialtype", "A");
	        	materialtypeStr = "A";
	        }else if(StringUtils.equals("om", appId)){//OM
	        	model.setValue("materialtype", "C");
	        	materialtypeStr = "C";
	        }
		}else {
			materialtypeStr  = materialtypeObj.toString();
		}
		// These keys must be set before the entry loop below, because its order and stock queries
		// use them.
		mftOrderEntityKey = MdcApplyBillUtils.getEntityName(materialtypeStr, 0);
		mftStockEntityKey = MdcApplyBillUtils.getEntityName(materialtypeStr, 1);
		
		// 初始化申请人和申请部门
		applyUserInit();
		
		
		// 结算币别
		initCurrency();
		
		/**单据类型**/
		Object billtypeObj = dataEntity.get("billtype");
		// billTypeNum is only filled when billtype is a DynamicObject; otherwise the return-reason
		// checks at the end of the loop never run.
		String billTypeNum = "";
		if(billtypeObj instanceof DynamicObject) {
			 billTypeNum = ((DynamicObject)billtypeObj).getString("number");
		}
		
		// 业务类型
		Object biztype = dataEntity.get("biztype");
		// An imported business type is kept. It is derived from the bill type under the entity key
		// im_mdc_mftomreqapplybill only when it is missing.
		Long biztypeId = MdcApplyBillImportHelper.getDyObjId(biztype);
		//根据单据类型带出业务类型
        if (biztypeId == null && billtypeObj instanceof DynamicObject){
            DynamicObject bizTypeDyObj =
                    BizTypeHelper.getBizTypeByBillType("im_mdc_mftomreqapplybill", (DynamicObject) billtypeObj);
            if (bizTypeDyObj != null) {
                dataEntity.set("biztype", bizTypeDyObj);
                biztypeId = bizTypeDyObj.getLong("id");
            }
        }
		
        //设置默认行类型
        Long defaultLineTypeId = null;
        // Without a business type the default line type stays null, and empty line types below are
        // then set to null.
        if (biztypeId != null) {
            defaultLineTypeId = LineTypeHelper.getDefaultLineType(biztypeId);
        }
        
		/**物料分录集合**/
		DynamicObjectCollection billentryColl = dataEntity.getDynamicObjectCollection("billentry");
		for (DynamicObject entry : billentryColl) {
			// Converts the 1-based seq into the model row index used by every row-level getValue
			// and setValue; seq 3 gives index 2. This assumes seq matches the row's position in
			// the model.
			int changeIndex = entry.getInt("seq") - 1;
			
			/**物料**/
			Object materialObj = entry.get("material");
	        /**工单编号**/
			Object orderno = entry.get("orderno");
			/**工单行号**/
			Object orderentryseqObj = entry.get("orderentryseq");
			/**二辅助单位**/
			Object qtyunit2ndObj = entry.get("qtyunit2nd");
			/**行类型**/
			Object linetypeObj = entry.get("linetype");
			/**申请数量**/
			Object qtyObj = entry.get("qty");
			/**退料原因**/
			Object backfeedreasonObj = entry.get("backfeedreason");
			
			// Only empty line types are defaulted; imported line types are left unchanged.
			if(MdcApplyBillImportHelper.isEmpty(linetypeObj)) {
				entry.set("linetype",defaultLineTypeId);
			}
			
			// A missing order row number defaults to 1, in the entry and in the local value, which
			// selects the first row of the order's tree entry.
			int orderentryseq = 1;
			if(MdcApplyBillImportHelper.isEmpty(orderentryseqObj)) {
				entry.set("orderentryseq","1");
			}else {
				orderentryseq = Integer.parseInt(orderentryseqObj.toString());
			}
			
			// The order is found by bill number plus the filter from MdcApplyBillUtils, plan
			// status C and a transaction type that allows picking outside the component list.
			if(!StringUtils.isBlank(orderno)) {
				QFilter filter = new QFilter("billno", "=", orderno);
				filter.and(MdcApplyBillUtils.getOrderQFilter(this.model));
				//计划状态 下达
				filter.and(new QFilter("treeentryentity.planstatus","=","C"));
				//开启组件清单外领料
				filter.and(new QFilter("transactiontype.isoffreqallowed","=",true));
				
				String sels = "treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material";
				DynamicObject order = BusinessDataServiceHelper.loadSingle(mftOrderEntityKey,sels,new QFilter[]{filter});
				// An order that is not found cancels the import and returns from defaultValue, so
				// later entries are not defaulted.
				if(order == null) {
					addCancelMessage(ResManager.loadKDString("请填写正确的工单号，工单可选条件：允许组件清单外领料 = 是 "
							+ "生产组织 = 申请组织  "
							+ "状态=审核 "
							+ "产品类型= 主产品  "
							+ "业务状态 = 正常 "
							+ "计划状态 = 下达 "
							+ "任务状态 =  未开工/开工/部分完工 "
							+ "项目号=项目号(可选)", "MdcApplyBillImport_11", "scmc-mm-mdc"));
					return ;
				}
				DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
				// The row number must lie from 1 to the number of order rows; an order with 3 rows
				// rejects 0 and 4 and maps 3 to index 2.
				if(orderentryseq < 1 || orderentryseq > entrys.size() ) {
					addCancelMessage(ResManager.loadKDString("请填写正确的工单行号", "MdcApplyBillImport_2", "scmc-mm-mdc"));
					return ;
				}
				String stockSels = "orderno,orderid,orderentryid,billno,billtype,tracknumber,bdproject";
				// The stock record is matched on the primary key of the chosen order row, and
				// setStockInfo copies its fields onto this entry; the else branch passes null to
				// clear them.
				QFilter[] stockQf ={new QFilter("orderentryid", "=", entrys.get(orderentryseq - 1).getPkValue())};
				DynamicObject stockdym = BusinessDataServiceHelper.loadSingle(mftStockEntityKey, stockSels, stockQf);
				MdcApplyBillUtils.setStockInfo(stockdym,changeIndex, this.model);
				// Sets the rework flag when the row's current material matches a product row of
				// this order with product type C.
				setReworkFlag(model.getValue("material",changeIndex), entrys,changeIndex);
			}else {
				// 如果工单无值，把工单相关信息字段都设置为null
				MdcApplyBillUtils.setStockInfo(null,changeIndex, this.model);
			}
			
			 // A new change handler is created for each entry and is shared by the material and
			 // quantity events below.
			 ImApplyBillPropChanged imApplyBillPropChanged = new ImApplyBillPropChanged(view,plugin);
			    
		     /**物料 **/
			if(materialObj != null) {
				// Replays a material change with old value null and the imported material as the
				// new value, so ImApplyBillPropChanged fills the dependent fields as it would for
				// an edit on the form.
				ChangeData[] changeSet = new ChangeData[] {new ChangeData(changeIndex,dataEntity,null,materialObj)};
				DynamicProperty materialProperty = entry.getDynamicObjectType().getProperty("material");
				PropertyChangedArgs propertyChangedArgs = new PropertyChangedArgs(materialProperty,changeSet);
				imApplyBillPropChanged.propertyChanged(propertyChangedArgs);
			    // Runs after the material change so that it reads the supply mode the model holds
			    // at that point.
			    setSupplyDefalut(changeIndex);
			    
			    // 返工为true
			    Object orderentryid = this.model.getValue("orderentryid",changeIndex);
			    if (ObjectUtils.isNotEmpty(orderentryid)) {
			    	QFilter filter = new QFilter("treeentryentity.id","=",orderentryid);
			    	DynamicObject order = BusinessDataServiceHelper.loadSingle(mftOrderEntityKey,"treeentryentity,treeentryentity.id,treeentryentity.producttype,treeentryentity.material",
			                new QFilter[]{filter});
		            if(null != order){
		                DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
		                setReworkFlag(materialObj, entrys,changeIndex);
		            }
			    }	
			    
			    // The material version is cleared after the material change has been applied.
			    model.setValue("mversion", null, changeIndex);
			}
		    
		    //数量
		    if(qtyObj != null) {
		    	// The quantity is written back, then a change with old value null is replayed so
		    	// the handler updates the quantities that depend on it.
		    	model.setValue("qty", qtyObj,changeIndex);
			    ChangeData[] changeSet = new ChangeData[] {new ChangeData(changeIndex,dataEntity,null,qtyObj)};
			    DynamicProperty qtyProperty = entry.getDynamicObjectType().getProperty("qty");
				PropertyChangedArgs propertyChangedArgs = new PropertyChangedArgs(qtyProperty,changeSet);
				imApplyBillPropChanged.propertyChanged(propertyChangedArgs);
		    }
		    // Runs for every entry; rows without a material return early inside setBizQtyAndUnit.
		    setBizQtyAndUnit(changeIndex);//申领基本单位数量;领料/退料基本单位数量
		    // Return-reason rules apply only to the return bill type. A missing reason reports row
		    // changeIndex+1, which equals seq, and skips the rest of that entry only.
		    if ("im_mdc_mftbackapplybill_BT_S".equals(billTypeNum)) {
		    	if (backfeedreasonObj == null) {
		    		String errStr  =  String.format(ResManager.loadKDString("单据类型为：生产退料申请,第[%1$s]行分录 退料原因 必填",
		    				"MdcApplyBillImport_12", "scmc-mm-mdc"),changeIndex+1);
		    		addCancelMessage(errStr);
		    		continue;
		    	}
		    	
		    	DynamicObject backfeedreasonDyObj = (DynamicObject)backfeedreasonObj;
		    	// The reason is reloaded from cache by its primary key so that
		    	// group.groupattribute can be read, and its value must be "A".
		    	backfeedreasonDyObj = BusinessDataServiceHelper.loadSingleFromCache(backfeedreasonDyObj.getPkValue(),"mpdm_feedreason");
		    	//分组属性
		    	String groupattribute = backfeedreasonDyObj.getString("group.groupattribute");
		    	if(!"A".equals(groupattribute)) {
		    		String errStr  =  String.format(ResManager.loadKDString("单据类型为：生产退料申请,第[%1$s]行分录 退料原因 的分组属性必须为：退料",
		    				"MdcApplyBillImport_13", "scmc-mm-mdc"),changeIndex+1); 
		    		addCancelMessage(errStr);  		
		    	} 
		    }	
		}
	}
	
	/**
	 * 添加错误提示信息
	 * @param errmsg
	 */
	private void addCancelMessage(String errmsg) {
		// Every failure path comes here; it sets the cancel flag on the caller's event and adds
		// the message at position 0, 0.
		e.setCancel(true);
		e.addCancelMessage(0, 0, errmsg);
	}
	
	
    /**
     * 默认带出结算组织、申请人、申请部门
     */
    private void applyUserInit() {
        // 根据申请组织带出结算组织
        Object applyOrgObj = model.getValue("org");
        // Without an org, nothing is set: no settlement org, applicant or department.
        if (applyOrgObj == null) {
            return;
        }
        Long applyOrgId = MdcApplyBillImportHelper.getDyObjId(applyOrgObj);
        // The company of the apply org becomes the settlement org; a null map sets accountorg to
        // null.
        Map<String, Object> map =
            OrgUnitServiceHelper.getCompanyByOrg(applyOrgId, false, true);
        Object settleOrgId = null;
        if (map != null) {
            settleOrgId = map.get("id");
        }
        model.setValue("accountorg", settleOrgId);

        // The applicant is always the current user, loaded from the bos_user cache.
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(userId));
        DynamicObject user =
            BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[] {qFilter});
        List<Long> union = getUserDeptAndOrgDeptUnion(user, applyOrgId);

        model.setValue("applyuser", user);
        if (CollectionUtils.isNotEmpty(union)) {
            // The first department in the list is used; because main-job departments are inserted
            // at the front, a main job is chosen over a part-time one.
            model.setValue("applydept", union.get(0));
        } else {
            model.setValue("applydept", null);
        }

    }

    /**
     * @Description 获取申请人所属的申请组织下的部门集合
     * @param applyUser
     * @param applyOrgId
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> getUserDeptAndOrgDeptUnion(DynamicObject applyUser, Long applyOrgId) {
        // 找出申请组织下面的所有行政部门集合
        List<Long> orgDepts =
            OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(applyOrgId), true);

        // The user's entryentity rows hold the department assignments, each with a part-time flag.
        DynamicObjectCollection deptList = applyUser.getDynamicObjectCollection("entryentity");
        List<Long> deptId = new ArrayList<>();
        for (DynamicObject dept : deptList) {
            // 是否兼职
            Boolean isPartJob = dept.getBoolean("ispartjob");

            DynamicObject dpt = dept.getDynamicObject("dpt");
            // Assignment rows without a department are skipped.
            if (dpt == null) {
                continue;
            }
            Long id = dpt.getLong("id");

            // 如果orgDepts有，则取交集，如果orgDepts没有则不过滤，取用户所有部门
            if (CollectionUtils.isEmpty(orgDepts) || orgDepts.contains(id)) {
                // Part-time departments are appended and main ones are inserted at index 0, so
                // with several main departments the last one iterated comes first.
                if (isPartJob) {
                    // 兼职部门，添加到集合的最后位置
                    deptId.add(id);
                } else {
                    // 主职部门，添加到集合的首位置
                    deptId.add(0, id);
                }
            }
        }

        return deptId;
    }

    /**
     * 结算币别默认为申请组织的本位币
     */
    private void initCurrency() {
        // The settlement currency is the org's base currency, taken from baseCurrencyID in the map
        // from CurrencyHelper; a missing org or a null map clears it.
        DynamicObject org = (DynamicObject)model.getValue("org");
        if (org == null) {
            model.setValue("settlecurrency", null);
            return;
        }
        Map<String, Long> map =
            CurrencyHelper.getCurrencyAndExRateTable((org.getLong("id")));
        if (map == null) {
            model.setValue("settlecurrency", null);
            return;
        }
        model.setValue("settlecurrency", map.get("baseCurrencyID"));
    }
	
	/**
	 * 在物料值改变后执行，供料方式为组织时默认带出供料责任人
	 */
    private void setSupplyDefalut(int changeIndex) {

        String supplymode = (String)model.getValue("supplymode", changeIndex);
        DynamicObject invorg = (DynamicObject)model.getValue("invorg");
        // A supply owner is only defaulted when the row's supply mode is "bos_org" and an
        // inventory org is set.
        if ("bos_org".equals(supplymode) && invorg != null) {
            Long orgId = (Long)invorg.getPkValue();
            List<Object> ownerArray = MdcApplyBillUtils.getOwners(orgId);

            // 供料责任人
            if (!ownerArray.isEmpty()) {
                // The first owner returned by MdcApplyBillUtils.getOwners for the inventory org is
                // used.
                model.setValue("supplierid", ownerArray.get(0), changeIndex);
            } else {
                // 如果是核算组织,供料责任人默认为库存组织
                if ((Boolean)invorg.get("fisaccounting")) {
                    // With no owners, the inventory org itself is used, but only when its
                    // fisaccounting flag is set; otherwise supplierid is not changed.
                    model.setValue("supplierid", invorg, changeIndex);
                }
            }
        }
    }
    
    /**
     * @Description 设置返工标识,生产订单产品物料和申领物料一致，则设置为true
     * @param obj 申领物料
     * @param entrys 产品集合
     * @param changeIndex 当前物料分录索引
     * @return void
     */
    private void setReworkFlag(Object obj, DynamicObjectCollection entrys, int changeIndex) {
        // A missing material leaves the rework flag unchanged.
        if (ObjectUtils.isEmpty(obj)) {
            return;
        }
        DynamicObject material = (DynamicObject) obj;
        // Materials are compared by master id, so the row material matches a product row whenever
        // both point to the same master.
        long reqMaterId = material.getDynamicObject("masterid").getLong("id"); // 申请物料编码
        for (DynamicObject order : entrys) {
            // 产品类型为C且产品物料与申请物料相同
            if (StringUtils.equals("C", order.getString("producttype"))
                    && reqMaterId == order.getDynamicObject("material").getDynamicObject("masterid").getLong("id")) {
                // A match only ever sets rework to true; this method never sets it back to false.
                this.model.setValue("rework", true, changeIndex);
            }
        }
    }
    
    /**
     * 申领基本单位数量;领料/退料基本单位数量
     */
    private void setBizQtyAndUnit(int changeIndex) {

        // Rows without a material keep their quantity fields unchanged.
        DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", changeIndex);
        if (materialInvInfo == null) {
            return;
        }
        /**物料**/
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        /**申领数量**/
        BigDecimal auditqty = (BigDecimal)model.getValue("auditqty", changeIndex);
        /**领料/退料数量**/
        BigDecimal qty = (BigDecimal)model.getValue("qty", changeIndex);
        /**基本单位**/
        DynamicObject baseUnit	= (DynamicObject)model.getValue("baseunit", changeIndex);
        
        /**申领基本单位数量**/
        BigDecimal auditbaseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
            (DynamicObject)model.getValue("unit", changeIndex), auditqty, baseUnit);
        /**领料/退料基本单位数量**/
        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material,
            (DynamicObject)model.getValue("unit", changeIndex), qty, baseUnit);

        // Both converted quantities are passed to BigDecimalUtils.showBigDecimalErrorTip with
        // their field names before they are stored.
        BigDecimalUtils.showBigDecimalErrorTip(model, auditbaseQty, "auditbaseqty");
        BigDecimalUtils.showBigDecimalErrorTip(model, baseQty, "baseqty");

        // The derived quantity writes are grouped between beginInit and endInit, so they are made
        // as model initialization rather than as field edits.
        model.beginInit();
        model.setValue("auditbaseqty", auditbaseQty, changeIndex);
        model.setValue("baseqty", baseQty, changeIndex);
        
        // The unpicked quantity is the requested quantity minus the quantity already used for
        // outbound; a request of 10 with 4 used gives 6.
        model.setValue("unpickqty", auditqty.subtract(((BigDecimal)model.getValue("useoutqty", changeIndex))),changeIndex);
        // 未拣料基本单位数量= 申领基本单位数量 - 已执行出库基本单位数量
        model.setValue("unpickbaseqty", auditbaseQty.subtract(((BigDecimal)model.getValue("useoutbaseqty", changeIndex))), changeIndex);
        model.endInit();
    }
    
    /**
     * 判断传入的仓位在该仓库中是否合法
     * 
     * @param warehouseId
     * @param locationId
     * @return
     */
    private boolean isLegalLocationInWarehouse(Long warehouseId, Long locationId) {
    	//仓位为空,合法
        if (MdcApplyBillImportHelper.isEmpty(locationId)) {
            // An empty location is always legal, whatever the warehouse.
            return true;
        }
        //仓库为空且仓位不为空,不合法
        if (MdcApplyBillImportHelper.isEmpty(warehouseId)) {
            // At this point a location is present, so a missing warehouse makes the pair illegal.
            if (MdcApplyBillImportHelper.isEmpty(locationId)) {
                return true;
            } else {
                return false;
            }
        }
        // The legal locations are the ones listed in the cached warehouse's entryentity rows.
        List<Long> locationList = new ArrayList<>(16);
        DynamicObject warehouse = id_warehouseDyObjMap.get(warehouseId);
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : col) {
        	//仓位
			Object locationObj = obj.get("location");
			Long dyObjId = MdcApplyBillImportHelper.getDyObjId(locationObj);
			if(dyObjId != null) locationList.add(dyObjId);
		}
        // For example, a warehouse listing locations 5 and 7 accepts 7 and rejects 9.
        if (locationList.contains(locationId)) {
            return true;
        }

        return false;
    }
    
    /**
     * 5、关联值赋值
     */
    private void relationValue() {
    }
    
    
    
}
