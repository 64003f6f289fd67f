/*
 * Keeps one ad type's cache filled from a strategy's ordered platform list, trying at most one
 * platform per timer tick. launch optionally waits the strategy's start interval, then _launch
 * starts a chain in which onSchedule calls cacheNext and re-arms the schedule timer with the delay
 * cacheNext just chose. Requests go to the request manager with this group as their listener, and
 * their callbacks gate sending, push loaded adapters into the shared DGAdCacheDataBase and forward
 * results to the group's listener. setPlacementData must be called before launch or any cache
 * query, since every sdk id lookup goes through it.
 */
package com.melteno.strategy.inhouse.internal;

import com.melteno.googlead.common.model.DGAdGrade;
import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.DGAdPlacementData;
import com.melteno.strategy.inhouse.common.DGAdConstant;
import com.melteno.strategy.inhouse.common.DGAdTimer;
import com.melteno.strategy.inhouse.listener.IAdGroup;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

/**
 * 管理器所有缓存分组有什么用？
 * 1、用于控制多个请求的先后时间
 * 2、控制每轮请求的时间
 * 3、控制所有平台在总量上的控制
 *
 * 功能：
 * 1、先后请求顺序（通过定时器调度）
 * 2、控制轮询请求间隔
 * 3、控制缓存平台多少时，跳过
 */
public class DGAdCacheGroup implements IAdGroup, DGAdRequest.Listener {

    private static final String TAG = "DGAdCacheGroup";

    private DGAdType mAdType;
    private DGAdStrategy mStrategy;
    private DGAdPlacementData mPlacementData;
    /**
     * Copied from the strategy once in build; its order is the order in which platforms are tried.
     */
    private String[] mPlatforms;
    private Listener mListener;
    private DGAdRequestMgr mRequestMgr;

    /**
     * Set by launch and cleared only by stop; pause leaves it true so that resume can continue.
     */
    private boolean mRunning = false;

    //不参与动态轮询
    private boolean mLock = false;
    //当超过加载时间后，没有缓存成功，是否丢弃，防止加载太多内容
    private boolean mDiscardTimeout = false;

    /**
     * Position of the next platform to try, reset to 0 by _launch and whenever a pass reaches the
     * end of the list.
     */
    private int mIndex = 0;
    /**
     * Set when a pass ends; the next load or failure callback clears it and adds one to mRounds.
     */
    private boolean mIsRound = false;
    private long mRounds = 0;

    //可以根据实际情况动态调整
    private long mDelay = 0;

    /**
     * Non-null only while a tick is armed; startSchedule checks for null, so at most one schedule
     * timer exists.
     */
    private DGAdTimer mScheduleTimer = null;
    /**
     * Non-null only during the start delay, which is how resume tells whether the first tick has
     * happened yet.
     */
    private DGAdTimer mLaunchTimer = null;

    /**
     * isPaused is consulted on every group-level check, shouldCache gives the final per-platform
     * answer, and shouldCacheAdpater is asked again just before a request is sent.
     */
    public interface Listener extends IAdGroup.Listener {
        boolean shouldCache(String platform);
        boolean shouldCacheAdpater(DGAdAdapter adapter);
        boolean isPaused(DGAdCacheGroup group);
    }

    /**
     * Placement data is not set here and must be supplied through setPlacementData before use.
     */
    public static DGAdCacheGroup build(DGAdType adType, DGAdStrategy strategy, DGAdRequestMgr requestMgr, Listener listener){
        DGAdCacheGroup group = new DGAdCacheGroup();

        group.mAdType = adType;
        group.mStrategy = strategy;
        group.mListener = listener;
        group.mRequestMgr = requestMgr;
        group.mPlatforms = strategy.getPlatforms();

        return group;
    }

    @Override
    public boolean isRunning(){
        return mRunning;
    }

    public boolean isLock() {
        return mLock;
    }

    public void setLock(boolean lock) {
        mLock = lock;
    }

    public long getRounds() {
        return mRounds;
    }

    @Override
    public void launch(){
        // A second launch while running does nothing, so only one launch timer or schedule chain
        // is started.
        if(mRunning){
            return;
        }
        mRunning = true;
        if(mStrategy.getStartInterval() > 0){

            //间隔加载时需要确定state
            if(mLaunchTimer == null) {
                DGAdLog.INSTANCE.d(TAG, "launch delay:" + mStrategy.getStartInterval() + " " + mStrategy.getGrade());
                mLaunchTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                    @Override
                    public void run(DGAdTimer timer) {
                        // The field is cleared before _launch so that resume afterwards restarts
                        // the schedule instead of resuming a spent launch timer.
                        mLaunchTimer = null;
                        _launch();
                    }
                }, mStrategy.getStartInterval(), false);
                mLaunchTimer.scheduleNow();
            }

        }else{
            _launch();
        }
    }

    @Override
    public void pause(){
        if(!mRunning){
            return;
        }

        if(mLaunchTimer != null){
            mLaunchTimer.pause();
        }
        stopSchedule();
    }

    @Override
    public void resume(){
        if(!mRunning){
            return;
        }

        if(mLaunchTimer != null){
            mLaunchTimer.resume();
        }else{
            // Re-arms the schedule timer with the last chosen mDelay; cacheNext runs again when it
            // fires.
            startSchedule();
        }
    }


    @Override
    public void stop() {
        stopSchedule();

        if(mLaunchTimer != null){
            mLaunchTimer.invalidate();
            mLaunchTimer = null;
        }

        mRunning = false;

        // Done after the timers are gone, so requests already handed to the manager with this
        // group as listener are cancelled too.
        mRequestMgr.cancelAllRequestByLisener(this);
    }

    @Override
    public void invalidate() {
        // Clears, for every platform's sdk id, the entries in the shared cache, and drops the
        // manager only after stop has used it.
        stop();
        drainCache();
        mRequestMgr = null;
    }

    @Override
    public boolean hasCached() {
        // Returns true at the first platform whose sdk id is cached; an empty platform list gives
        // false.
        for(String id : mPlatforms) {
            String sdkId = mPlacementData.getSdkId(id);

            if(DGAdCacheDataBase.getInstance().has(mAdType, sdkId)){
                return true;
            }
        }

        return false;
    }

    /**
     * Counts platforms, not distinct sdk ids, so a platform listed twice and cached counts twice.
     */
    public int getCacheCount(){
        int count = 0;
        for(String id : mPlatforms) {
            String sdkId = mPlacementData.getSdkId(id);

            if(DGAdCacheDataBase.getInstance().has(mAdType, sdkId)){
                count++;
            }
        }
        return count;
    }

    public DGAdStrategy getStrategy() {
        return mStrategy;
    }

    @Override
    public String[] getPlatforms() {
        return mPlatforms;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setPlacementData(DGAdPlacementData placementData) {
        this.mPlacementData = placementData;
    }

    public boolean getDiscardTimeout() {
        return mDiscardTimeout;
    }

    public void setDiscardTimeout(boolean discardTimeout) {
        mDiscardTimeout = discardTimeout;
    }

    public boolean isSubs(){
        return mPlacementData.isSubs();
    }

    private void drainCache(){
        for(String id : mPlatforms) {
            String sdkId = mPlacementData.getSdkId(id);
            DGAdCacheDataBase.getInstance().invalidate(mAdType, sdkId);
        }
    }

    private void _launch(){
        // With no platforms no timer is armed, so the group stays running but never requests
        // anything.
        if(mPlatforms.length == 0){
            DGAdLog.INSTANCE.e(TAG, "_launch: no platforms!");
            return;
        }

        mIndex = 0;
        // A new pass starts from the first platform with the strategy's plain request interval.
        mDelay = mStrategy.getRequestInterval();

        //开始调度
        onSchedule(null);
    }

    //region schedule methods
    private void startSchedule(){
        if(mScheduleTimer == null) {
            DGAdLog.INSTANCE.d(TAG, "startSchedual with delay:" + mDelay);

            //这里，只调度时间，方便之后动态调整
            mScheduleTimer = new DGAdTimer(new DGAdTimer.TimerRunnable() {
                @Override
                public void run(DGAdTimer timer) {
                    onSchedule(timer);
                }
            }, mDelay, false);
            mScheduleTimer.scheduleNow();
        }
    }

    private void onSchedule(DGAdTimer timer){
        // cacheNext sets mDelay before the old timer is dropped and a new one built, so each
        // tick's successor uses the delay that tick chose.
        cacheNext();
        stopSchedule();

        //重新设置定时器
        startSchedule();
    }

    private void stopSchedule(){
        if(mScheduleTimer != null){
            mScheduleTimer.invalidate();
            mScheduleTimer = null;
        }
    }

    /**
     * 是否已经存在缓存
     */
    private boolean isOnCache(String id){
        String sdkId = mPlacementData.getSdkId(id);
        return DGAdCacheDataBase.getInstance().has(mAdType, sdkId);
    }

    private boolean isOnRequest(String id){
        String sdkId = mPlacementData.getSdkId(id);
        return mRequestMgr.hasRequest(sdkId);
    }

    /**
     * 根据当前策略，是否应继续缓存
     */
    private boolean shouldCache(){

        if(!mRunning){
            return false;
        }

        if(mListener != null){
            if(mListener.isPaused(this)){
                return false;
            }
        }

        //1、若存在总数限制
        if(mStrategy.getSaturation() > 0){
            return (getCacheCount() < mStrategy.getSaturation());
        }

        //2、若无总数限制，所有平台缓存完毕之前，都继续加载
        for (int i = 0; i < mPlatforms.length; i++) {
            if(!isOnCache(mPlatforms[i])){
                return true;
            }
        }

        DGAdLog.INSTANCE.d(TAG, "mPlatforms=" +mPlatforms.length);

        return false;
    }

    /**
     * 是否应缓存该平台
     */
    private boolean shouldCache(String id){

        String sdkId = mPlacementData.getSdkId(id);

        //全屏广告正在使用中时不请求
        if(mAdType.isFullScreenAd() && DGAdAdapter.isIdInUse(sdkId)){
            return false;
        }

        //1、用户已经有缓存
        //2、请求中
        if(isOnCache(id) || isOnRequest(id)){
            return false;
        }

        //边缘平台价格优化
        if(!mPlacementData.isSubs()
                && (mStrategy.getGrade() == DGAdGrade.Middle
                || mStrategy.getGrade() == DGAdGrade.Low)){
            DGAdAdapter adapter = DGAdCacheDataBase.getInstance().get(mAdType,
                    DGAdPlatform.Facebook, mStrategy.getGrade().getValue());

            if(adapter != null){
                double deviceFloor = mPlacementData.getPrice(id);
                if(adapter.getPrice() > deviceFloor){
                    DGAdLog.INSTANCE.d(TAG, mAdType + " " + id + " 价格 "
                            + deviceFloor + " < fb " + adapter.getPrice() + " 不请求!");
                    return false;
                }
            }
        }

        //3、外部接口是否允许缓存
        if(mListener != null){
            return mListener.shouldCache(id);
        }

        // Without a listener nothing is requested, which also means cachePlatform only reaches
        // mListener when it is set.
        return false;
    }

    private void cacheNext(){

        // When the gate says no, mIndex and mDelay stay as they are and the timer is re-armed with
        // the same delay, so the group keeps polling.
        boolean shouldCache = shouldCache();

        if(!shouldCache) {
            return;
        }

        // Each platform checked is consumed, and the loop stops after the first request added, so
        // a tick issues at most one request.
        while(mIndex < mPlatforms.length){
            if(cachePlatform(mPlatforms[mIndex++])){
                break;
            }
        }

        //下一个start在多久后开始动作
        if(mIndex < mPlatforms.length){

            // The multiple is in thousandths and applies only above 1000 when something is already
            // cached: interval 2000 and multiple 1500 give 3000.
            if((mStrategy.getDelayMultiple() > 1000) && (hasCached())){
                //拉长加载时间
                mDelay = mStrategy.getRequestInterval() * mStrategy.getDelayMultiple() / 1000;
                DGAdLog.INSTANCE.d(TAG, "cacheNext delay: " + mAdType + " "
                        + mStrategy.getRequestInterval() + " x "
                        + mStrategy.getDelayMultiple() + " -> " + mDelay);
            }else {
                mDelay = mStrategy.getRequestInterval();
            }
        }
        // cache over one round
        else{
            // Reached whenever the index runs past the list, including when the last platform was
            // the one just requested; the next tick waits the round interval.
            mIndex = 0;
            mIsRound = true;
            mDelay = mStrategy.getRoundInterval();
        }
    }

    /**
     * 加载该平台
     */
    private boolean cachePlatform(String id){

        //1、是否应缓存
        if(!shouldCache(id)){
            return false;
        }

        DGAdLog.INSTANCE.d(TAG, "cachePlatform:" + id+", ad=" + mAdType);

        DGAdAdapter adapter = mListener.adapterForPlatform(id);

        if(adapter != null) {
            adapter.setIsSubs(mPlacementData.isSubs());
            adapter.setGrade(mStrategy.getGrade());
            adapter.setFloorEcpm(mPlacementData.getPrice(id));
            adapter.setFrozenMs(mStrategy.getFrozenMs());
            adapter.setFrozenReqNums(mStrategy.getFrozenReqNums());

            if(mPlacementData.isSubs()){
                adapter.setDiscount(mPlacementData.getOption().getSubsDiscount());
            }

            //2、Create request
            DGAdRequest request = DGAdRequest.build(adapter, this, DGAdConstant.TIME_OUT, DGAdConstant.DISCARD_TIME_OUT);
            // The sdk id becomes the request id, which isOnRequest and the cache check in
            // onRequestWillSent both rely on.
            request.setRequestId(mPlacementData.getSdkId(id));

            //3、Add request
            mRequestMgr.addRequest(request);

            return true;
        }else{
            DGAdLog.INSTANCE.e(TAG, "adapterForPlatform " + id + " is null!");
        }

        return false;
    }

    private void checkRound(){
        // A round is counted only at the first load or failure after a pass ends, however many
        // callbacks follow.
        if(mIsRound){
            mIsRound = false;
            mRounds++;
        }
    }
    //endregion schedule methods

    //region Request.Listener
    @Override
    public void onRequestLoaded(DGAdRequest request) {

        checkRound();

        //抛给外部
        if(mListener != null){
            mListener.onRequestLoaded(request);
        }

        if(!request.getAdapter().isInvalidated()){
            //存入全局缓存池
            DGAdCacheDataBase.getInstance().pushCache(request.getAdapter());
        }else{
            //adapter已失效
            request.invalidate();
        }
    }

    @Override
    public void onRequestFailedToLoad(DGAdRequest request, DGAdErrorCode error) {
        checkRound();

        //抛给外部
        if(mListener != null){
            mListener.onRequestFailedToLoad(request, error);
        }

        request.invalidate();
    }

    @Override
    public DGAdRequest.Code onRequestWillSent(DGAdRequest request) {

        //是否应继续缓存
        if(!shouldCache()){
            DGAdLog.INSTANCE.d(TAG, mAdType+" 跳过:"+request.getAdapter().getPlatformId());

            return DGAdRequest.Code.Skip;
        }

        //全屏广告正在使用中时跳过
        if(mAdType.isFullScreenAd() && DGAdAdapter.isInUse(request.getAdapter())){
            return DGAdRequest.Code.Skip;
        }

        //缓存中是否存在
        if(DGAdCacheDataBase.getInstance().has(mAdType, request.getRequestId())){
            return DGAdRequest.Code.Discard;
        }

        if(DGAdAdapter.getSdkFrozenMs(request.getAdapter().getNetworkUnitId()) > 0){
            return DGAdRequest.Code.Skip;
        }

        //外部接口是否允许缓存
        if(mListener != null){
            if(!mListener.shouldCacheAdpater(request.getAdapter())){
                return DGAdRequest.Code.Discard;
            }
        }

        return DGAdRequest.Code.Send;
    }

    @Override
    public void onRequestTimeout(DGAdRequest request) {
        DGAdLog.INSTANCE.d(TAG, mAdType+" 请求"+request.getAdapter().getPlatformId()+" 1次超时!");

        if(mDiscardTimeout) {
            DGAdLog.INSTANCE.d(TAG, mAdType + " 请求" + request.getAdapter().getPlatformId() + " 1次超时后被移除");

            if(mListener != null){
                mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
            }

            request.invalidate();
        }
    }

    @Override
    public void onRequestDiscard(DGAdRequest request) {
        DGAdLog.INSTANCE.d(TAG, mAdType+" 请求"+request.getAdapter().getPlatformId()+" 2次超时后被移除");

        if(mListener != null){
            mListener.onRequestFailedToLoad(request, DGAdErrorCode.NETWORK_TIMEOUT);
        }

        request.invalidate();
    }
    //endregion Request.Listener
}
