/*
 * Builds grade-ranked cache groups (High, Middle, Low) from a placement's strategies, plus an
 * optional bidding group and a substitute group that is created only when needed. All of these
 * groups report back here, because each is built with this manager as its listener. Lifecycle
 * calls (pause, resume, stop, invalidate) go out to every group. Each load result drives three
 * gates: unlocking the Low group, launching the bidding group, and enabling the substitute group.
 * `isPaused` and `shouldCacheAdpater` let the groups ask whether to request or keep an adapter,
 * based on what the shared cache database already holds.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdRemoteConfig;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.bidding.DGAdBidCacheGroup;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequest;
import com.melteno.strategy.inhouse.bidding.DGAdBidRequestMgr;
import com.melteno.strategy.inhouse.common.DGAdAssert;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DGAdCacheMgr implements DGAdBidCacheGroup.Listener {

    /**
     * -1 means the value has not been read yet. `getRoundSubs` fills it once from the placement
     * option's `getAdmobRequestTimes`.
     */
    private int sRoundSubs = -1;

    /**
     * Implemented by the owner. `adapterForPlatform` and `shouldCache` below are forwarded to it,
     * and give null and false when no listener is set.
     */
    public interface Listener {
        DGAdAdapter adapterForPlatform(String platform);
        boolean shouldCache(String platform);
        void subsDidLaunch();
    }

    private static final String TAG = "DGAdCacheMgr";

    private DGAdRequestMgr mRequestMgr;
    private DGAdCacheGroup[] mGroups;
    private DGAdType mAdType;
    private DGAdBidCacheGroup mBidGroup;
    private DGAdXCacheGroup mSubsGroup;

    private DGAdPlacementData mData;
    private DGAdPlacementData mDataSubs;

    private Listener mListener = null;

    public DGAdType getAdType() { return mAdType; }
    public Listener getListener() { return mListener; }
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * -1 means `getRoundFB` has not yet read the remote value. `mSubsEnabled` turns true on the
     * first `enableSubs`, after which `checkSubs` returns at once, so substitutes are enabled at
     * most once per manager.
     */
    private int mRoundFB = -1;
    private boolean mSubsEnabled = false;

    /**
     * Strategies with no platforms are skipped. For a non-substitute placement, the Low-grade
     * group starts locked. The bidding group is only built here; it is launched by `launch` or
     * `handleAdLoad`.
     */
    public DGAdCacheMgr(String adType, final DGAdPlacementData data, DGAdPlacementData dataSubs, DGAdRequestMgr reqMgr, DGAdBidRequestMgr bidReqMgr) {
        mData = data;
        mDataSubs = dataSubs;
        mRequestMgr = reqMgr;
        mAdType = DGAdConfig.getAdType(adType);
        final DGAdStrategy[] strategies = mData.getStrategies();
        if(strategies == null || strategies.length == 0) {
            DGAdLog.INSTANCE.e(TAG, "getStrategies is empty!");
        }
        final List<DGAdCacheGroup> temp = new ArrayList<>();
        for(int i=0; i<strategies.length; ++i) {
            final DGAdStrategy strategy = strategies[i];
            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                DGAdLog.INSTANCE.d(TAG, adType + " goupIndexs:" + Arrays.toString(strategy.getGoupIndexs()) + " platforms:" + strategy.getPlatforms()); }
            if(strategy.getPlatforms().length == 0) { continue; }
            final DGAdCacheGroup group = DGAdCacheGroup.build(mAdType, strategy, mRequestMgr, this);
            group.setPlacementData(mData);
            // Only a substitute placement enables discard-on-timeout for its groups.
            group.setDiscardTimeout(mData.isSubs() ? true : false);
            if(!mData.isSubs() && group.getStrategy().getGrade() == DGAdGrade.Low) {
                group.setLock(true); //admob低级组默认锁住
                DGAdLog.INSTANCE.d(TAG, mAdType + " admob低级组锁默认打开! lock=" + group.isLock());
            }
            temp.add(group);
        }
        // Orders groups by ascending grade value. A stable sort keeps strategy order for equal
        // grades, so `getGroup` returns the earliest of them.
        Collections.sort(temp, new Comparator<DGAdCacheGroup>() {
            @Override
            public int compare(DGAdCacheGroup lhs, DGAdCacheGroup rhs) {
                return (int)(lhs.getStrategy().getGrade().getValue() - rhs.getStrategy().getGrade().getValue());
            }
        });
        final DGAdCacheGroup[] result = new DGAdCacheGroup[temp.size()];
        mGroups = temp.toArray(result);
        // Built only when the placement data reports bidding. `hasBidding` and `isBidding` depend
        // on this field being non-null.
        if(data.hasBidding()) {
            mBidGroup = DGAdBidCacheGroup.build(mAdType, mData, mRequestMgr, bidReqMgr, this);
            mBidGroup.setDiscardTimeout(false);
        }
    }

    /**
     * After this, `hasRequest` returns false, and load callbacks take the branch that invalidates
     * the adapter.
     */
    public void destroy() {
        invalidate();
        mListener = null;
        mRequestMgr = null;
    }

    public boolean isRunning() {
        for (DGAdCacheGroup group : mGroups) {
            if (group.isRunning()) { return true; }
        }
        if (mBidGroup != null && mBidGroup.isRunning()) { return true; }
        if (mSubsGroup != null && mSubsGroup.isRunning()) { return true; }
        return false;
    }

    /**
     * The bidding group starts directly only when there are no regular groups. Otherwise
     * `handleAdLoad` launches it once the High group has cached or run enough rounds. The
     * substitute group is never launched here.
     */
    public void launch() {
        for(DGAdCacheGroup group : mGroups) { group.launch(); }
        if(mGroups.length == 0 && mBidGroup != null) {
            mBidGroup.launch();
        }
    }
    public void pause() {
        for(DGAdCacheGroup group : mGroups) { group.pause(); }
        if(mBidGroup != null) { mBidGroup.pause(); }
        if(mSubsGroup != null) { mSubsGroup.pause(); }
    }
    public void resume() {
        for(DGAdCacheGroup group : mGroups) { group.resume(); }
        if(mBidGroup != null) { mBidGroup.resume(); }
        if(mSubsGroup != null) { mSubsGroup.resume(); }
    }
    public void stop() {
        for(DGAdCacheGroup group : mGroups) { group.stop(); }
        if(mBidGroup != null) { mBidGroup.stop(); }
        if(mSubsGroup != null) { mSubsGroup.stop(); }
    }
    public void invalidate() {
        for(DGAdCacheGroup group : mGroups) { group.invalidate(); }
        if(mBidGroup != null) { mBidGroup.invalidate(); }
        if(mSubsGroup != null) { mSubsGroup.invalidate(); }
        // An empty array rather than null, so later loops over `mGroups` simply do nothing.
        mGroups = new DGAdCacheGroup[0];
        mBidGroup = null;
        mSubsGroup = null;
    }

    public boolean hasRequest(String platform){
        if (mRequestMgr != null){
            return  mRequestMgr.hasRequest(platform);
        }
        return false;
    }

    protected DGAdCacheGroup getGroup(DGAdGrade grade) {
        for(DGAdCacheGroup group : mGroups) {
            if(group.getStrategy().getGrade() == grade) { return group; }
        }
        return null;
    }

    /**
     * Without a High group this never enables substitutes. Example: with `admob_request_times` 3,
     * the call after the High group reaches round 3 enables them.
     */
    private void checkSubs() {
        if(mSubsEnabled) { return; }
        final DGAdCacheGroup grpHigh = getGroup(DGAdGrade.High);
        if(grpHigh != null) {
            DGAdLog.INSTANCE.d(TAG, mAdType + " 当前请求轮数 " + grpHigh.getRounds() + "/" + getRoundSubs());
            if (grpHigh.getRounds() >= getRoundSubs()) {
                enableSubs();
            }
        }
    }
    /**
     * The flag and the listener notification happen even when the substitute data is missing or
     * empty and no group gets created.
     */
    private void enableSubs() {
        mSubsEnabled = true;
        if(mDataSubs != null && mSubsGroup == null && mDataSubs.getStrategies().length > 0 && mDataSubs.getPriorities().length > 0) {
            mSubsGroup = new DGAdXCacheGroup(mDataSubs, mRequestMgr, this);
            mSubsGroup.launch();
        }
        if(mListener != null) { mListener.subsDidLaunch(); }
    }

    /**
     * Gating runs before the request manager is told. With no request manager, the adapter is
     * invalidated instead of handed on.
     */
    public void onAdLoaded(DGAdAdapter adapter) {
        handleAdLoad(adapter, null);
        if(mRequestMgr != null) {
            mRequestMgr.onAdRequestLoaded(adapter);
        }
        else {
            adapter.invalidate();
            DGAdAssert.checkState(false);
        }
    }
    public void onAdFailedToLoad(DGAdAdapter adapter, DGAdErrorCode code) {
        handleAdLoad(adapter, code);
        if(mRequestMgr != null) {
            mRequestMgr.onAdRequestFailed(adapter, code);
        }
        else {
            adapter.invalidate();
            DGAdAssert.checkState(false);
        }
    }

    public void onCacheExpired(DGAdAdapter adapter) {
        DGAdHandler.INSTANCE.setExceptionCustomKey("expired", adapter.getPlatformId());
        // If the cache database did not hold the adapter, it is invalidated here, so it is
        // released either way.
        if(!DGAdCacheDataBase.getInstance().invalidate(adapter)) {
            DGAdLog.INSTANCE.e(TAG, "onCacheExpired: " + adapter.getPlatformId() + " is not in cache!");
            adapter.invalidate(); //should not happened!
        }
    }

    /**
     * Any cached fill re-locks the Low group. Admob fills also clear the request manager's pending
     * entry for that price.
     */
    public void onAdapterCached(DGAdAdapter adapter) {
        DGAdCacheGroup grpLow = getGroup(DGAdGrade.Low);
        if(grpLow != null && !grpLow.isLock()) {
            grpLow.setLock(true);
            DGAdLog.INSTANCE.d(TAG, mAdType + " 已有填充打开低级组的锁 lock=" + grpLow.isLock());
        }
        if (mRequestMgr != null && adapter.getPlatform() == DGAdPlatform.Admob) {
            mRequestMgr.removePending(adapter.getPlatform(), adapter.getPrice());
        }
        if(mSubsGroup != null) {
            mSubsGroup.onAdapterCached(adapter);
        }
    }

    public void onCacheRemove(DGAdAdapter adapter) {
        if(mBidGroup != null) {
            mBidGroup.onCacheRemove(adapter);
        }
        if(mSubsGroup != null) {
            mSubsGroup.onCacheRemove(adapter);
        }
    }

    /**
     * Runs on every load result, success or failure, and on network timeouts.
     */
    private void handleAdLoad(DGAdAdapter adapter, DGAdErrorCode error) {
        //中级组最后一个平台返回且无缓存时, 解开低级组的锁
        if(mData.isSubs() == false && adapter.getGrade() == DGAdGrade.Middle) {
            DGAdCacheGroup grpLow = getGroup(DGAdGrade.Low);
            if(grpLow != null && grpLow.isLock() == true && getGroup(DGAdGrade.Middle) != null) {
                String[] platforms = getGroup(DGAdGrade.Middle).getPlatforms();
                String reqAdapter = adapter.getPlatformId();
                // Unlocks only when the adapter matching the Middle group's last platform id
                // returns and nothing is cached for this ad type. Example: with Middle platforms
                // [a, b, c], a result from a or b leaves Low locked; c with an empty cache unlocks
                // it.
                if(platforms.length > 0 && reqAdapter.equals(platforms[platforms.length-1])
                        && !DGAdCacheDataBase.getInstance().has(mAdType)) {
                    grpLow.setLock(false);
                    DGAdLog.INSTANCE.d(TAG, mAdType + " admob中级" + adapter.getPlatformId() + "请求返回,关闭低级组的锁 lock=" + grpLow.isLock());
                }
            }
        }
        //核心组是否启动
        if(mBidGroup != null && !mBidGroup.isRunning()) {
            // Only the first High group decides. With round threshold 3, rounds 1 and nothing
            // cached, it breaks without launching; at rounds 3, or with any cached fill, the
            // bidding group launches.
            for (DGAdCacheGroup group : mGroups) {
                if (group.getStrategy().getGrade() != DGAdGrade.High) { continue; }
                if (group.getRounds() < getRoundFB() && !group.hasCached()) { break; }
                if(group.getRounds() >= getRoundFB()) {
                    DGAdLog.INSTANCE.d(TAG, "AdTag " + mAdType + " admob " + group.getStrategy().getGrade() + " 请求次数 " + group.getRounds() + " >= " + getRoundFB() + ", 启动fb!");
                }
                else if(group.hasCached()) {
                    DGAdLog.INSTANCE.d(TAG, "AdTag " + mAdType + " admob " + group.getStrategy().getGrade() + " 已有缓存, 启动fb!");
                }
                DGAdLog.INSTANCE.d(TAG, "AdTag "+"启动核心竞价组: "+mAdType + " " + mBidGroup.getPlatforms());
                mBidGroup.launch();
                break;
            }
        }
        // Checked on failures too, so failed High rounds still count toward enabling substitutes.
        checkSubs();
    }

    /**
     * Returning true makes the group skip requesting. High is never paused. Middle waits until
     * bidding has started, and stops while a High-grade Admob or Facebook fill is cached. Low
     * stops while locked or while any High or Middle fill is cached.
     */
    @Override
    public boolean isPaused(DGAdCacheGroup group) {
        DGAdCacheDataBase cache = DGAdCacheDataBase.getInstance();
        if(group.isSubs()) { DGAdHandler.INSTANCE.onException("isPaused"); return false; }
        if(group.getStrategy().getGrade() == DGAdGrade.High) { return false; }
        if(group.getStrategy().getGrade() == DGAdGrade.Middle) {
            if(this.hasBidding() && !isBidding()) { DGAdLog.INSTANCE.d(TAG, mAdType + " fb 未请求过, 不请求中级组"); return true; }
            if(cache.has(mAdType, DGAdPlatform.Admob.getValue(), DGAdGrade.High.getValue())) { DGAdLog.INSTANCE.d(TAG, mAdType + " 已有admob高级填充, 不请求中级组"); return true; }
            if(cache.has(mAdType, DGAdPlatform.Facebook.getValue(), DGAdGrade.High.getValue())) { DGAdLog.INSTANCE.d(TAG, mAdType + " 已有fb高级填充, 不请求中级组"); return true; }
        }
        if(group.getStrategy().getGrade() == DGAdGrade.Low) {
            if(group.isLock()) {
                DGAdLog.INSTANCE.d(TAG, mAdType + " admob低级组已锁, 不请求低级组");
                return true;
            }
            // The two grade values are combined with bitwise OR and passed as one argument, so
            // both grades are counted together.
            int hasHM = cache.count(mAdType, DGAdGrade.High.getValue() | DGAdGrade.Middle.getValue());
            if(hasHM > 0) { DGAdLog.INSTANCE.d(TAG, mAdType + " 高中级填充(" + hasHM + "个),不请求低级组"); return true; }
        }
        return false;
    }

    @Override
    public boolean shouldCache(String platform) {
        return mListener != null ? mListener.shouldCache(platform) : false;
    }

    /**
     * Only Low-grade adapters can be rejected. A substitute Low adapter is dropped if anything is
     * cached for this ad type; a regular one only if High or Middle fills are cached.
     */
    @Override
    public boolean shouldCacheAdpater(DGAdAdapter adapter) {
        if(adapter.getGrade() == DGAdGrade.Low && (
                adapter.isSubs() ? DGAdCacheDataBase.getInstance().has(mAdType) :
                DGAdCacheDataBase.getInstance().hasGrades(mAdType, DGAdGrade.High.getValue() | DGAdGrade.Middle.getValue()))) {
            DGAdLog.INSTANCE.d(TAG, "pause low " + mAdType + " req subs=" + adapter.isSubs() + " " + adapter.getPlatformId());
            return false;
        }
        return true;
    }

    @Override
    public DGAdAdapter adapterForPlatform(String platform) {
        return mListener != null ? mListener.adapterForPlatform(platform) : null;
    }

    @Override
    public void onRequestLoaded(DGAdRequest reqLoaded) { }
    @Override
    public void onBidRequestLoaded(DGAdBidRequest reqLoaded) {
        DGAdLog.INSTANCE.d(TAG, "onBidRequestLoaded:"+reqLoaded.getAdapter().getPlatformId()+" "+reqLoaded.getAdapter().getAdType()+" price="+reqLoaded.getAdapter().getBid().getPrice());
    }
    @Override
    public void onBidRequestFailed(DGAdBidRequest reqFailed, String reason) { }
    /**
     * Only timeouts feed the gating logic here, and unlike `onAdFailedToLoad` nothing is forwarded
     * to the request manager.
     */
    @Override
    public void onRequestFailedToLoad(DGAdRequest reqFailed, DGAdErrorCode error) {
        if(DGAdErrorCode.NETWORK_TIMEOUT == error) {
            handleAdLoad(reqFailed.getAdapter(), error);
        }
    }

    /**
     * Read once from remote config key `ad_round_fb`, defaulting to 3, then reused.
     */
    private int getRoundFB() {
        if(-1 == mRoundFB) {
            mRoundFB = DGAdRemoteConfig.getInstance().getIntForKey("ad_round_fb", 3);
        }
        return mRoundFB;
    }
    public boolean hasBidding() {
        return mBidGroup != null;
    }
    public boolean isBidding() {
        return hasBidding() && mBidGroup.isBidding();
    }

    /**
     * Read lazily because the option comes from the placement data. The first value read is kept
     * for the manager's lifetime.
     */
    private int getRoundSubs() {
        if(-1 == sRoundSubs) {
            sRoundSubs = mData.getOption().getAdmobRequestTimes();
        }
        return sRoundSubs;
    }
}
