/*
 * Runs a backflush over the rows selected in the parent form and shows its progress in a dialog.
 * After data binding, start caches the parent's allocation settings and the row count, then queues
 * a task on a shared pool. The task receives this page's id and the selected rows. Each time the
 * progress bar polls, onProgress reads page-cache keys for the percentage, the exception text and
 * the stop flag, then updates the bar and the tip label, and closes the view at 100. Closing early
 * asks for confirmation first, and on close the cached log value is copied to the parent view.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBackFlush;
import kd.scmc.im.opplugin.mdc.backflush.OMTaskBackFlush;

/**
 * 生产领料表单，生产倒冲平台，进度条插件
 *
 */
public class BackFlushProgressEdit extends AbstractFormPlugin implements ProgresssListener {
	/**
	 * Static, so every instance of this plugin shares one pool sized five.
	 */
	private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BackFlushProgressEdit", 5);
	private static final Log logger = LogFactory.getLog(BackFlushProgressEdit.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here is what makes the bar's polling reach onProgress.
		ProgressBar bar = this.getView().getControl("progressbarap");
		bar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.start();
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// 获取当前停止标识
		String progressStop = getPageCache().get("opProgressStop");
		// The stop flag stays blank until start writes "0", so this shows the not-started state.
		if (StringUtils.isBlank(progressStop)) {
			progressEvent.setProgress(0);
			progressEvent.setText(ResManager.loadKDString(" 未开始 ", "BackFlushProgressEdit_0", "scmc-mm-mdc"));
			return;
		}

		int progress = 0;
		// 默认文本进行中
		String text = ResManager.loadKDString(" 进行中 ...", "BackFlushProgressEdit_1", "scmc-mm-mdc");

		// 检查是否有异常
		String bfException = getPageCache().get("bfexception");
		// start writes an empty string here, and only that counts as no exception; a missing key
		// (null) also takes this branch. Setting bfexceptionTag to "1" lets beforeClosed close
		// without the confirmation prompt.
		if (!"".equals(bfException)) {
			setProgressTip(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。",
					"BackFlushProgressEdit_2", "scmc-mm-mdc"));
			progressEvent.setText(ResManager.loadKDString("出现异常 ", "BackFlushProgressEdit_3", "scmc-mm-mdc"));
			getPageCache().put("bfexceptionTag", "1");
			logger.info("倒冲异常：" + bfException);
			return;
		}
		
		// 获取进度
		String cacheProgress = getPageCache().get("opProgressPro");
		if (StringUtils.isNotBlank(cacheProgress)) {
			// A cached value that is not numeric makes parseInt throw.
			progress = Integer.parseInt(cacheProgress);
		}
		// 是否完成
		if (progress >= 100) {
			// Set before close so that beforeClosed lets the close through without asking.
			getPageCache().put("iscomplete", "1");
			// 结束条同步
			progress = 100;
			text = ResManager.loadKDString(" 完成 ", "BackFlushProgressEdit_4", "scmc-mm-mdc");

			long startTime = System.currentTimeMillis();
			getView().close();
			logger.info("生产倒冲平台进度条页面关闭，耗时：" + (System.currentTimeMillis() - startTime));
		}

		// 当前任务是否已经终止；优先级高于任务完成
		if ("1".equals(progressStop)) {
			// Checked after completion, so a stop flag of "1" overrides the finished text even
			// when the view was just closed.
			text = ResManager.loadKDString(" 已取消执行 ", "BackFlushProgressEdit_5", "scmc-mm-mdc");
			progressEvent.setText(text);
			setProgressTip(ResManager.loadKDString("当前任务已经终止，正在准备倒冲日志，请稍后。",
					"BackFlushProgressEdit_6", "scmc-mm-mdc"));
			return;
		}

		String numStr = getPageCache().get("backflushnum");
		int num = (numStr == null) ? 0 : Integer.parseInt(numStr);
		// Integer arithmetic truncates: with 7 rows at 43 percent, 7*43/100 = 3, shown as 3/7.
		int indexNum = num * progress / 100;
		indexNum = (indexNum >= 0) ? indexNum : 0;
		setProgressTip(String.format(ResManager.loadKDString("处理进度：%1$s/%2$s", "BackFlushProgressEdit_13", "scmc-mm-mdc"),indexNum,num));

		// 设置界面
		progressEvent.setProgress(progress);
		progressEvent.setText(text);
	}

	/**
	 * 开始倒冲，将已选行交给异步任务处理
	 */
	private void start() {
        logger.info("生产倒冲平台进度条开始：");
        IFormView parentView = getView().getParentView();
		EntryGrid entryGrid = parentView.getControl("billentry");
		// 分录选中行
		int[] selectRows = entryGrid.getSelectRows();
		// Rows are kept in the order getSelectRows returns them.
		List<DynamicObject> selectDym = new ArrayList<DynamicObject>(selectRows.length);
		for (int i = 0; i < selectRows.length; i++) {
			DynamicObject entryRowEntity = parentView.getModel().getEntryRowEntity("billentry",
					selectRows[i]);
			selectDym.add(entryRowEntity);
		}

		// 进度条页面缓存领料单的分配原则
		getView().getPageCache().put("pagecachebfinvqty", parentView.getModel().getValue("bfinvqty").toString());
		// toString throws if either parent field is empty; the values are kept in this page's
		// cache, whose id the task receives.
		getView().getPageCache().put("batchbfqty", parentView.getModel().getValue("batchbfqty").toString());
		getView().getPageCache().put("backflushnum", Integer.toString(selectRows.length));
		// The empty string is the no-exception value that onProgress tests for.
		getView().getPageCache().put("bfexception", "");
		// 进度条初始化
		ProgressBar progressBar = this.getView().getControl("progressbarap");
		progressBar.setPercent(0, ResManager.loadKDString(" 开始执行 ...", "BackFlushProgressEdit_15", "scmc-mm-mdc"));
		progressBar.start();
		progressBar.run(true);

		// "0" marks the run as started but not stopped, which moves onProgress past its
		// not-started branch.
		getPageCache().put("opProgressStop", "0");// 进度条停止操作标志，默认未停止
		getPageCache().put("opProgressPro", "0");
		getPageCache().put("bfexceptionTag", "0");

		// 构建任务
        String name = parentView.getModel().getDataEntityType().getName();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		String operateKey = (String) formShowParameter.getCustomParam("opKey");
        // The opener must pass opKey, or equals throws; "generate" is submitted as "backflush".
        if(operateKey.equals("generate")){
            operateKey = "backflush";
        }
        // The parent entity's name selects which task class runs the rows.
        if("im_mdc_ombackflushform".equals(name)){
            OMTaskBackFlush myTask = new OMTaskBackFlush(RequestContext.get(), getView().getPageId(), selectDym, operateKey);
            threadPool.execute(myTask);
        } else {
            MyTaskBackFlush myTask = new MyTaskBackFlush(RequestContext.get(), getView().getPageId(), selectDym, operateKey);
            threadPool.execute(myTask);
        }

		setProgressTip(
				String.format(ResManager.loadKDString("处理进度：0/%1$s", "BackFlushProgressEdit_14", "scmc-mm-mdc"), selectRows.length));
	}

	/**
	 * 设置进度提示
	 */
	private void setProgressTip(String tip) {
		Label lblTip = (Label) this.getControl("lblprogress");
		lblTip.setText(tip);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		boolean finished = "1".equals(getPageCache().get("iscomplete"));
		// 未完成、未确认且无异常时，先提示确认再关闭
		if (!finished && !"1".equals(getPageCache().get("afterconfirm"))
			&& "0".equals(getPageCache().get("bfexceptionTag"))) {
			// The close is cancelled and a Yes/No prompt is shown; confirmCallBack records the
			// answer, and the next close attempt then passes.
			ConfirmCallBackListener listener = new ConfirmCallBackListener("checkContinue", this);
			getView().showConfirm(ResManager.loadKDString("退出将终止当前任务，是否继续？", 
				"BackFlushProgressEdit_10", "scmc-mm-mdc"), MessageBoxOptions.YesNo, listener);
			e.setCancel(true);
		} else {
            // When the user has confirmed but no log is cached yet, the close is not cancelled;
            // only the copy to the parent is skipped.
            if("1".equals(getPageCache().get("afterconfirm")) &&
                null == getPageCache().get("backflushlog")){
                logger.info("生产倒冲平台进度条关闭失败，日志未生成");
                return ;
            }
            // On completion or after an exception, this copies whatever log value is cached, null
            // included.
            getView().getParentView().getPageCache().put("backflushlog", getPageCache().get("backflushlog"));
        }
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkContinue".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Any answer other than No counts as confirming. It sets the stop flag and
			// afterconfirm but does not close the view.
			if (!MessageBoxResult.No.equals(result)) {
				getPageCache().put("afterconfirm", "1");
				getPageCache().put("opProgressStop", "1");// 进度条停止操作标志
			}
		}
	}
}
