/*
 * Shows a progress page for the requisition difference sharing. After binding, it collects the
 * parent form's ticked stock rows and production order rows, starts the bar and runs a sharing
 * task on a fixed thread pool. The task and the page share state through the page cache: progress,
 * an exception text and a "taskend" flag. On each progress event the page reads them, and once the
 * task ends it copies the operate key, count and log to the parent's cache and closes.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.opplugin.mdc.backdiffshare.MyTaskBackDiffShare;

/**
 * 领料差异分摊进度条插件：以父页面勾选的库存行、生产工单行启动分摊任务，并回传处理结果
 */
public class BackDiffShareProgressEdit extends AbstractFormPlugin implements ProgresssListener {
    /**
     * The pool is static, so at most five sharing tasks run at once across all open progress
     * pages.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("BackDiffShareProgressEdit", 5);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        // onProgress is reached only through this listener, so without it the page would never
        // update or close.
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = getView().getParentView();
        DynamicObject bill = parentView.getModel().getDataEntity();
        List<DynamicObject> selectInv = new ArrayList<>(16);
        for (DynamicObject row : parentView.getModel().getEntryEntity("billentry")) {
            if (row.getBoolean("difshare")) {
                selectInv.add(row);
            }
        }
        List<DynamicObject> selectMft = new ArrayList<>(16);
        for (DynamicObject row : parentView.getModel().getEntryEntity("billentry1")) {
            if (row.getBoolean("difshare1")) {
                selectMft.add(row);
            }
        }
        String operateKey = (String)getView().getFormShowParameter().getCustomParam("operateKey");
        getPageCache().put("operateKey", operateKey);
        // Seeds the values that onProgress reads, so it sees zero progress and no exception until
        // the task writes its own.
        getPageCache().put("opProgressStop", "0");
        getPageCache().put("opProgressPro", "0");
        getPageCache().put("bfexception", "");
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.start();
        String pageId = getView().getPageId();
        MyTaskBackDiffShare task = new MyTaskBackDiffShare(RequestContext.get(), pageId, operateKey, selectInv,
            selectMft, bill.getDynamicObject("invorg").getPkValue(), bill.getPkValue(),
            bill.getDynamicObject("org").getPkValue());
        // 任务结束（含中途返回）后才关闭进度页面
        threadPool.execute(() -> {
            task.run();
            // The lambda runs on a pool thread, away from this view, so the end flag is written
            // through a new PageCache opened by page id, which onProgress then reads.
            new PageCache(pageId).put("taskend", "1");
        });
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String exception = getPageCache().get("bfexception");
        // A non-empty exception text shows the error message and skips both the progress update
        // and the close, so the page stays open.
        if (exception != null && !exception.isEmpty()) {
            progressEvent.setText(ResManager.loadKDString("生成过程出现异常，请联系系统管理员查看日志。",
                "BackDiffShareProgressEdit_0", "scmc-mm-mdc"));
            return;
        }
        String pro = getPageCache().get("opProgressPro");
        // A missing progress value shows as 0; a non-numeric one would throw
        // NumberFormatException.
        int progress = pro == null ? 0 : Integer.parseInt(pro);
        progressEvent.setProgress(progress);
        if ("1".equals(getPageCache().get("taskend"))) {
            for (String key : new String[] {"operateKey", "backflushnum", "backflushlog"}) {
                getView().getParentView().getPageCache().put(key, getPageCache().get(key));
            }
            getView().close();
        }
    }
}
