/*
 * Progress dialog for a user sync task that reads the task's state from a shared distributed
 * cache. afterBindData starts the bar, and each progress event reads the error text and the
 * completed and total counts under keys built from SynDingTalkTask.getCacheKeyPrefix(). An error
 * stops the bar and shows the text. Otherwise the percentage is computed, and at 100 or more the
 * bar is set to 100, stopped and labelled with message M00057.
 */
package kd.bos.sec.user.plugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.util.StringUtils;

/**
 *  钉钉组织架构同步进度条界面插件
 */
public class UserSynProgressPlugin extends AbstractFormPlugin {

  private static final String PROGRESSBARAP = "progressbarap";
  /**
   * Static, so every dialog instance reads the same bos_user_sync cache region that the task
   * writes to.
   */
  private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_user_sync", new DistributeCacheHAPolicy(true, true));

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    ProgressBar progressBar = this.getControl(PROGRESSBARAP);
    progressBar.start();
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    ProgressBar progressBar = this.getControl(PROGRESSBARAP);
    Label label = this.getView().getControl("syn_dingtalk_labelap");
    progressBar.addProgressListener(new ProgresssListener() {
      @Override
      public void onProgress(ProgressEvent progressEvent) {
        // The error check comes first, so a stored error stops the bar even if the counts say the
        // sync is complete.
        String errorMsg = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "errormsg");
        if (StringUtils.isNotEmpty(errorMsg)){
            progressBar.stop();
            label.setText(errorMsg);
        }else {
            int percent = getPercent();
            // Values above 100 are clamped so the bar never shows more than full.
            if (percent >= 100){
                percent = 100;
                setProgress(progressEvent, percent);
                progressBar.stop();
                label.setText(UserMessage.getMessage("M00057"));
            }else {
                setProgress(progressEvent, percent);
            }
        }
      }
      private void setProgress(ProgressEvent progress, int per) {
          progress.setProgress(per);
      }
    });

  }

  private int getPercent() {
    int percent = 0;
    String completedCount = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "completed-count");
    String totalCount = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "total-count");
    // Until both counts are in the cache, the percentage stays 0.
    if (StringUtils.isNotEmpty(completedCount) && StringUtils.isNotEmpty(totalCount)){
      // Rounding mode 3 is ROUND_FLOOR at three decimals, so 7 of 9 gives 0.777, then 77.7, then
      // 77.
      percent= new BigDecimal(completedCount).divide(new BigDecimal(totalCount), 3, 3).multiply(new BigDecimal(100)).intValue();
    }
    return percent;
  }

}
