/*
 * Wraps one rewarded-video custom event, chosen by the factory from the platform, and turns its
 * callbacks into adapter-level events for a Listener. Loads, shows and bid outcomes go down to
 * mCustomEvent, and each event it reports comes back through the
 * DGAdRewardedVideoCustomEvent.Listener methods. Every callback is posted through
 * DGAdHandler.postInMain before the Listener is called, so mListener is read when the runnable
 * runs, not when the event arrives. A single static global adapter, built with the no-argument
 * constructor, is registered as the custom event class's global listener on the first showAd.
 * UpdateGlobalAdapter and setGlobalAdListener update that global adapter's state and Listener.
 */
package com.melteno.strategy.inhouse.dgAdapter;

import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.bidding.DGAdBidResult;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.event.DGAdRewardedVideoCustomEvent;
import com.melteno.strategy.inhouse.factory.DGAdRewardedVideoFactory;
import com.melteno.strategy.inhouse.internal.DGAdAdapter;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

 /**
 * DGAdRewardedVideoAdapter-视频广告
 */
public class DGAdRewardedVideoAdapter
        extends DGAdAdapter
        implements DGAdRewardedVideoCustomEvent.Listener {
    private static final String TAG = "DGAdRewardedVideoAdapter";
    /**
     * Created lazily by getGlobalAdapter and never cleared, so this static field keeps the global
     * adapter reachable for the life of the process.
     */
    private static DGAdRewardedVideoAdapter sAdapter;
    /**
     * Held weakly, so the listener can be collected once no one else refers to it, and then
     * getGlobalAdListener returns null.
     */
    private static WeakReference<Listener> sAdListener;

   /*
   * 广告事件
   **/
    private DGAdRewardedVideoCustomEvent mCustomEvent = null;
    /**
     * Receives every adapter event. It may be null, and each callback checks for that before
     * calling it.
     */
    private Listener mListener = null;

    /**
     * Used only for the global adapter. It leaves mCustomEvent null, so isInvalidated reports true
     * for that instance.
     */
    protected DGAdRewardedVideoAdapter() {

    }

    public DGAdRewardedVideoAdapter(String adUnit, Map<String, Object> localInfo,
                                    DGAdType performance, Listener l) {
        super(adUnit, localInfo, performance);
        mListener = l;

        // Built before mNetworkUnitId is filled, because the placement id is asked of this event.
        // The event reports back to this adapter through setAdListener.
        mCustomEvent = DGAdRewardedVideoFactory.buildCustomEvent(getPlatform());
        mCustomEvent.setAdListener(this);

        // 填充 network unit id 信息
        if (TextUtils.isEmpty(mNetworkUnitId)) {
            // Only an empty network unit id is replaced. A non-empty one set by the superclass is
            // kept as it is.
            mNetworkUnitId = mCustomEvent.sdkPlacementId(localInfo);
        }
    }

    public DGAdRewardedVideoCustomEvent getCustomEvent() {
        return mCustomEvent;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public interface Listener {
        public void onRewardedVideoStartLoad(); // 广告开始请求

        public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter); // 广告加载成功

        /*
        * 广告加载失败
        * @param adapter: DGAdRewardedVideoAdapter
        * @param errorCode:  DGAdErrorCode
        *
        * */
        public void onRewardedVideoLoadFailure(
                DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode);

        public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter);  // 广告开始播放

        public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter); // 广告关闭

        public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter);  // 广告播放完成

        public void onRewardedVideoPlaybackError(
                DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode); // 播放失败

        public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter); // 广告点击

        public void onUserRewarded(DGAdRewardedVideoAdapter adapter, DGAdReward reward);  // 用户完成播放获取奖励

        public void onRevenuePaid(DGAdRewardedVideoAdapter adapter);   // 触发收益

        public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter); // 广告过期
    }

    // 显示广告
    @Override
    public void showAd() {
        // Only the first showAd while no global listener is set installs the global adapter.
        // Because sAdapter holds it strongly, the weak reference to it is not cleared.
        if (DGAdRewardedVideoCustomEvent.getGlobalAdListener() == null) {
            DGAdRewardedVideoCustomEvent.setGlobalAdListener(getGlobalAdapter());
        }

        if (mCustomEvent != null) {
            mCustomEvent.show();
        } else {
            DGAdLog.INSTANCE.e(TAG, "DGAdRewardedVideoAdapter: mCustomEvent == null! " + mPlatformId);
        }
    }

    @Override
    public void loadAd() {
        // Load and invalidate both call DGAdAssert.checkUiThread first.
        DGAdAssert.checkUiThread();

        // Loading after invalidate, or with no custom event, is reported as an INTERNAL_ERROR load
        // failure through the same posted path as a real failure, and nothing is requested.
        if (isInvalidated()) {
            DGAdLog.INSTANCE.e(TAG, "Try to loadAd on invalidated state!");
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            return;
        }

        // Resets the guard that onRewardedVideoLoadSuccess uses, so each new load can report one
        // success.
        mLoaded = false;

        if (null != mListener) {
            mListener.onRewardedVideoStartLoad();
        }

        try {
            // Any exception thrown while starting the load becomes an INTERNAL_ERROR failure. The
            // stack trace is printed only when the debugger setting is on.
            mCustomEvent.loadRewardedVideo(DGAdUtils.getContext(), this, getInfo());
        } catch (Exception e) {
            DGAdHandler.INSTANCE.onException(e);
            onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);

            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyWin(DGAdBidResult result) {
        if (mCustomEvent != null) {
            mCustomEvent.notifyWin(result);
        }
    }

    @Override
    public void notifyLoss(DGAdBidResult result) {
        if (mCustomEvent != null) {
            mCustomEvent.notifyLoss(result);
        }
    }

    @Override
    public boolean isExpired() {
        if (mCustomEvent != null) {
            return mCustomEvent.isExpired();
        }
        // A missing custom event counts as expired, so an invalidated adapter is never treated as
        // still fresh.
        return true;
    }

    @Override
    public boolean isInvalidated() {
        return super.isInvalidated() || mCustomEvent == null;
    }

    @Override
    public void invalidate() {
        DGAdAssert.checkUiThread();
        if (mCustomEvent != null) {
            try {
                mCustomEvent.onInvalidate();
            } catch (Exception e) {
                DGAdHandler.INSTANCE.onException(e);
            }
        }
        // Cleared even if onInvalidate threw, so isInvalidated is true from here on and later show
        // or bid calls skip the event.
        mCustomEvent = null;
        super.invalidate();
    }

    // 广告加载成功
    @Override
    public void onRewardedVideoLoadSuccess(
            String creativeId, DGAdPlatform platformId) {
        // The creative id and platform are stored at once on the calling thread. The rest of the
        // success handling is posted.
        this.setCreativeId(creativeId);
        this.mPlatform = platformId;
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // A second success for the same load is dropped, so onAdapterDidLoad and the
                // Listener see one success per loadAd.
                if (!mLoaded) {
                    mLoaded = true;
                    if (mCustomEvent != null) {
                        self.setBid(mCustomEvent.getBid());
                    } else if (getPlatformId() != null) {
                        DGAdHandler.INSTANCE.onException(getPlatformId());
                    }

                    onAdapterDidLoad(self);
                    if (self.mListener != null) {
                        self.mListener.onRewardedVideoLoadSuccess(self);
                    }
                }
            }
        });
    }

    // 广告加载失败
    @Override
    public void onRewardedVideoLoadFailure(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                // The superclass hook runs before the Listener, in the same order as on success.
                onAdapterDidFailWithError(self, errorCode);
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoLoadFailure(self, errorCode);
                }
            }
        });
    }

    // 广告开始播放
    @Override
    public void onRewardedVideoStarted() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoStarted(self);
                }
            }
        });
    }

    // 播放失败
    @Override
    public void onRewardedVideoPlaybackError(final DGAdErrorCode errorCode) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoPlaybackError(self, errorCode);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClicked() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoClicked(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoClosed() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoClosed(self);
                }
            }
        });
    }

    // 用户完成播放任务
    @Override
    public void onRewardedVideoCompleted() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoCompleted(self);
                }
            }
        });
    }

    @Override
    public void onUserRewarded(final DGAdReward reward) {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onUserRewarded(self, reward);
                }
            }
        });
    }

    // 展示计费
    @Override
    public void onRevenuePaid(double ecpm, String currency) {
        // A floor is recorded only for a positive ecpm. For example, ecpm 0 keeps the earlier
        // floor and currency, but the Listener is still told of the revenue.
        if (ecpm > 0) {
            setFloorEcpm(ecpm);
            setFloorCurrency(currency);
        }
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRevenuePaid(self);
                }
            }
        });
    }

    @Override
    public void onRewardedVideoExpired() {
        final DGAdRewardedVideoAdapter self = this;
        DGAdHandler.INSTANCE.postInMain(new Runnable() {
            @Override
            public void run() {
                if (self.mListener != null) {
                    self.mListener.onRewardedVideoExpired(self);
                }
            }
        });
    }

    /**
     * Built with the no-argument constructor, so the global adapter has no custom event of its
     * own.
     */
    private static DGAdRewardedVideoAdapter getGlobalAdapter() {
        if (sAdapter == null) {
            sAdapter = new DGAdRewardedVideoAdapter();
        }
        return sAdapter;
    }

    public static void UpdateGlobalAdapter(DGAdRewardedVideoAdapter adapter) {
        if (adapter == null) {
            DGAdLog.INSTANCE.e(TAG, "UpdateGlobalAdapter is null!");
            return;
        }
        // A null adapter is logged and ignored. Otherwise its state goes into the single global
        // instance through assign.
        getGlobalAdapter().assign(adapter);
    }

    public static Listener getGlobalAdListener() {
        if (sAdListener == null) {
            return null;
        }
        return sAdListener.get();
    }

    public static void setGlobalAdListener(Listener l) {
        // Setting the listener already stored does nothing, which avoids wrapping the same object
        // in a new weak reference.
        if (getGlobalAdListener() == l) {
            return;
        }

        if (l == null) {
            sAdListener = null;
        } else {
            sAdListener = new WeakReference<Listener>(l);
        }
        // The global adapter's mListener is set to the stored listener, or to null when cleared.
        getGlobalAdapter().setListener(getGlobalAdListener());
    }
}
