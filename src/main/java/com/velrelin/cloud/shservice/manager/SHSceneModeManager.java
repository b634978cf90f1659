/*
 * Sends scene-mode list, create, delete and modify requests to the server and turns each reply
 * into a SceneEvent posted on the default EventBus. Every req* method builds a protobuf message,
 * sends it through the shared SHSocketManager with service id 15 and its own command id, and
 * registers a Packetlistener. That listener hands a parsed reply to the matching onRep* method, or
 * posts the operation's FAIL event when parsing fails, the send fails or the request times out.
 * Each outcome ends in triggerEvent, which records the event and posts it as sticky, so a
 * subscriber that registers later still receives the latest SceneEvent.
 */
package com.velrelin.cloud.shservice.manager;

import com.google.protobuf.CodedInputStream;
import com.velrelin.cloud.DB.entity.SceneModeEntity;
import com.velrelin.cloud.DB.entity.SceneModeGroupEntity;
import com.velrelin.cloud.log.MyLog;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHSceneMode.SHNormalSceneModeListReq;
import com.velrelin.cloud.protobuf.SHSceneMode.SHNormalSceneModeListRsp;
import com.velrelin.cloud.protobuf.SHSceneMode.SHSceneModeCreateReq;
import com.velrelin.cloud.protobuf.SHSceneMode.SHSceneModeCreateRsp;
import com.velrelin.cloud.protobuf.SHSceneMode.SHSceneModeDeleteReq;
import com.velrelin.cloud.protobuf.SHSceneMode.SHSceneModeDeleteRsp;
import com.velrelin.cloud.protobuf.SHSceneMode.SHSceneModeModifyReq;
import com.velrelin.cloud.protobuf.SHSceneMode.SHSceneModeModifyRsp;
import com.velrelin.cloud.protobuf.helper.Java2ProtoBuf;
import com.velrelin.cloud.shservice.callback.Packetlistener;
import com.velrelin.cloud.shservice.event.SceneEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * One shared instance is reached through instance(); the lifecycle hooks inherited from SHManager
 * are overridden below.
 */
public class SHSceneModeManager extends SHManager {

    private final static String TAG = SHSceneModeManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so its field initializers, including the
     * SHSocketManager lookup, also run at class load.
     */
    private static SHSceneModeManager inst = new SHSceneModeManager();
    /**
     * Holds the most recent event passed to triggerEvent; it starts as NONE and reset puts NONE
     * back.
     */
    private SceneEvent sceneEvent = new SceneEvent(SceneEvent.Event.NONE);

    /**
     * No startup work is done here; requests go out only when a req* method is called.
     */
    @Override
    public void doOnStart() {

    }

    public void onNormalLoginOk() {

    }

    public void onLocalNetOk() {

    }

    public void onLocalLoginOk() {

    }

    public static SHSceneModeManager instance(){
        return inst;
    }

    /**
     * Resolved once per instance and used by all four req* methods to send their messages.
     */
    SHSocketManager imSocketManager = SHSocketManager.instance();

    public SHSceneModeManager() {
        MyLog.d(TAG, "scene#creating SHSceneModeManager");
    }

    @Override
    public void reset(){
        // Only this field is replaced; the sticky copy that EventBus already holds from the last
        // postSticky stays as it is.
        sceneEvent = new SceneEvent(SceneEvent.Event.NONE);
    }

    public void triggerEvent(SceneEvent event) {
        this.sceneEvent = event;
        // postSticky keeps the last event of this type inside EventBus, so subscribers that
        // register after this call still get it on registration.
        EventBus.getDefault().postSticky(event);
    }

    // 服务端获取情景模式列表请求
    public void reqGetSceneModeList(final long userId, long roomId) {
        MyLog.d(TAG, "reqGetSceneModeList#userId:" + userId + "  roomId:" + roomId);
        SHNormalSceneModeListReq req = SHNormalSceneModeListReq.newBuilder()
                .setUserId(userId)
                .setRoomId(roomId)
                .build();

        // All four requests share service id 15 and differ only in command id; this one uses 3841.
        int sid = 15;
        int cid = 3841;
        // The reply is not returned from this method; exactly one of onSuccess, onFailed or
        // onTimeout reports the outcome later through an event.
        imSocketManager.sendRequest(req, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request get scene mode list success," + response);
                    // The socket layer must deliver the response as a CodedInputStream; only
                    // IOException is caught here, so a response of another type would throw a
                    // ClassCastException out of this callback.
                    SHNormalSceneModeListRsp sceneModeListRsp = SHNormalSceneModeListRsp.parseFrom((CodedInputStream) response);
                    onRepGetSceneModeList(sceneModeListRsp);
                } catch (IOException e) {
                    // A reply that cannot be parsed is reported with the same FAIL event as a
                    // transport failure, so subscribers cannot tell the two apart.
                    triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                    MyLog.e(TAG, "request get scene mode list failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request get scene mode list onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
            }

            // A timeout posts the same FAIL event as onFailed; only the log line differs.
            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request get scene mode list onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
            }
        });
    }


    // 服务端创建情景模式请求
    public void reqCreateSceneMode(final long userId, SceneModeEntity sceneModeEntity) {
        MyLog.d(TAG, "reqCreateSceneMode#userId:" + userId);

        SHSceneModeCreateReq.Builder builder = SHSceneModeCreateReq.newBuilder();
        builder.setUserId(userId);

        SHBaseDefine.SceneModeInfo.Builder sceneModeInfo = SHBaseDefine.SceneModeInfo.newBuilder();

        // The entity's status is converted to the protobuf UsedStatusType before the message is
        // built, because the builder takes the enum and not the entity's own value.
        SHBaseDefine.UsedStatusType usedStatus = Java2ProtoBuf.getUsedStatusType(sceneModeEntity.getStatus());

        // Protobuf setters throw NullPointerException on a null string, so the entity must have
        // non-null name and icon names before it reaches this call.
        sceneModeInfo.setSceneModeId(sceneModeEntity.getSceneModeId()).setRoomId(sceneModeEntity.getRoomId()).setSceneModeName(sceneModeEntity.getSceneModeName())
                .setIconName(sceneModeEntity.getIconName()).setHitIconName(sceneModeEntity.getHitIconName()).setStatus(usedStatus)
                .setCreated(sceneModeEntity.getCreated());

        // getGroupInfoList must not return null, because the for-each loop calls iterator() on it
        // directly.
        List<SceneModeGroupEntity> sceneModeGroupEntityList = sceneModeEntity.getGroupInfoList();
        for (SceneModeGroupEntity sceneModeGroupEntity : sceneModeGroupEntityList) {
        }
        builder.setSceneModeInfo(sceneModeInfo);

        SHSceneModeCreateReq req = builder.build();

        int sid = 15;
        // Create uses command id 3845 under the same service id 15.
        int cid = 3845;

        imSocketManager.sendRequest(req, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {

                    MyLog.d(TAG, "request create scene mode success," + response);
                    // A successful parse is passed to onRepCreateSceneMode, which decides between
                    // the OK and FAIL events from the result code.
                    SHSceneModeCreateRsp sceneModeCreateRsp = SHSceneModeCreateRsp.parseFrom((CodedInputStream) response);
                    onRepCreateSceneMode(sceneModeCreateRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                    MyLog.e(TAG, "request create scene mode failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request create scene mode onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request create scene mode onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
            }
        });
    }


    // 服务端删除情景模式请求
    public void reqDeleteSceneMode(final long userId, long sceneModeId) {
        MyLog.d(TAG, "reqDeleteSceneMode#userId:" + userId);

        // Only the user id and the scene-mode id are sent; the rest of the scene mode is left for
        // the server to look up.
        SHSceneModeDeleteReq req = SHSceneModeDeleteReq.newBuilder()
                .setUserId(userId)
                .setSceneModeId(sceneModeId)
                .build();

        int sid = 15;
        // Delete uses command id 3855 under service id 15.
        int cid = 3855;
        imSocketManager.sendRequest(req, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request delete scene mode success," + response);
                    // The parsed reply goes to onRepDeleteSceneMode, which copies the deleted id
                    // into the success event.
                    SHSceneModeDeleteRsp sceneModeDeleteRsp = SHSceneModeDeleteRsp.parseFrom((CodedInputStream) response);
                    onRepDeleteSceneMode(sceneModeDeleteRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                    MyLog.e(TAG, "request delete scene mode failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request delete scene mode onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request delete scene mode onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
            }
        });
    }


    // 服务端修改情景模式请求
    public void reqModifySceneMode(final long userId, SceneModeEntity sceneModeEntity) {
        MyLog.d(TAG, "reqModifySceneMode#userId:::" + userId);

        SHSceneModeModifyReq.Builder builder = SHSceneModeModifyReq.newBuilder();
        builder.setUserId(userId);

        SHBaseDefine.SceneModeInfo.Builder sceneModeInfo = SHBaseDefine.SceneModeInfo.newBuilder();

        // Modify fills SceneModeInfo the same way reqCreateSceneMode does, so a field added to one
        // should be added to the other.
        SHBaseDefine.UsedStatusType usedStatus = Java2ProtoBuf.getUsedStatusType(sceneModeEntity.getStatus());

        sceneModeInfo.setSceneModeId(sceneModeEntity.getSceneModeId()).setRoomId(sceneModeEntity.getRoomId()).setSceneModeName(sceneModeEntity.getSceneModeName())
                .setIconName(sceneModeEntity.getIconName()).setHitIconName(sceneModeEntity.getHitIconName()).setStatus(usedStatus)
                .setCreated(sceneModeEntity.getCreated());

        List<SceneModeGroupEntity> sceneModeGroupEntityList = sceneModeEntity.getGroupInfoList();
        // The loop only logs each group's start and end time; like the loop in reqCreateSceneMode,
        // it needs a non-null list.
        for (SceneModeGroupEntity sceneModeGroupEntity : sceneModeGroupEntityList) {

            MyLog.d(TAG, "groupEntity.getStartTime() == " + sceneModeGroupEntity.getStartTime() + "   groupEntity.getEndTime() = " + sceneModeGroupEntity.getEndTime());
        }
        builder.setSceneModeInfo(sceneModeInfo);

        SHSceneModeModifyReq req = builder.build();

        int sid = 15;
        // Modify uses command id 3847 under service id 15.
        int cid = 3847;

        imSocketManager.sendRequest(req, sid, cid, new Packetlistener() {
            @Override
            public void onSuccess(Object response) {
                try {
                    MyLog.d(TAG, "request modify scene mode success, " + response);
                    SHSceneModeModifyRsp sceneModeModifyRsp = SHSceneModeModifyRsp.parseFrom((CodedInputStream) response);
                    // The parsed reply is handled by onRepMofifySceneMode, spelled that way in its
                    // declaration and here.
                    onRepMofifySceneMode(sceneModeModifyRsp);
                } catch (IOException e) {
                    triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                    MyLog.e(TAG, "request modify scene mode failed,cause by %s", e.getCause());
                }
            }

            @Override
            public void onFailed() {
                MyLog.d(TAG, "request modify scene mode onFailed ");
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
            }

            @Override
            public void onTimeout() {
                MyLog.d(TAG, "request modify scene mode onTimeout ");
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
            }
        });
    }


    /**
     * Maps a parsed list reply to GET_SCENE_MODE_LIST_OK or GET_SCENE_MODE_LIST_FAIL; it is public
     * and can also be fed a reply directly.
     */
    public void onRepGetSceneModeList(SHNormalSceneModeListRsp sceneModeListRsp){
        MyLog.d(TAG, "scene#onRepGetSceneModeList sceneModeListRsp: " + sceneModeListRsp);
        // protobuf parseFrom returns a message or throws, so null reaches here only from a direct
        // caller; it is reported as a failure rather than dereferenced.
        if (sceneModeListRsp == null) {
            MyLog.e(TAG, "scene#decode sceneModeListRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = sceneModeListRsp.getResultCode();
        MyLog.d(TAG, "scene#onRepGetSceneModeList code: " + resultCode);
        // Only RESULT_SUCCESS leads to the OK event; validation failure, send failure and every
        // other code post the same FAIL event and differ only in what is logged.
        switch (resultCode) {
            case RESULT_SUCCESS:{
                MyLog.d(TAG, "request get scene mode list success");
                List<SHBaseDefine.SceneModeInfo> sceneModeInfoList = sceneModeListRsp.getSceneModeInfoListList();

                // 返回的情景模式信息暂不转换，列表保持为空
                List<SceneModeEntity> sceneModeEntityList = new ArrayList<SceneModeEntity>();
                // Logging both sizes makes the difference visible, for example 3 infos received
                // against 0 entities passed on.
                MyLog.d(TAG, "sceneModeInfoList = " + sceneModeInfoList.size() + "      sceneModeEntityList = " + sceneModeEntityList.size());
                SceneEvent sceneEventSuccess = new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_OK);
                // Subscribers get the list attached to the event, so an OK event here always
                // carries a list, even when it is empty.
                sceneEventSuccess.setSceneModeEntityList(sceneModeEntityList);
                triggerEvent(sceneEventSuccess);
                break;
                }
            // For example, a reply with RESULT_VALIDATE_FAILED logs its code and posts
            // GET_SCENE_MODE_LIST_FAIL with no list attached.
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request get scene mode list fail :" + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request get scene mode list status :" + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                break;
            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.GET_SCENE_MODE_LIST_FAIL));
                break;
        }
    }


    /**
     * Turns a parsed create reply into CREATE_SCENE_MODE_OK or CREATE_SCENE_MODE_FAIL; the OK
     * event carries no data from the reply.
     */
    public void onRepCreateSceneMode(SHSceneModeCreateRsp sceneModeCreateRsp){
        MyLog.d(TAG, "scene#onRepCreateSceneMode sceneModeCreateRsp: " + sceneModeCreateRsp);
        if (sceneModeCreateRsp == null) {
            MyLog.e(TAG, "scene#decode sceneModeCreateRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = sceneModeCreateRsp.getResultCode();
        MyLog.d(TAG, "scene#onRepCreateSceneMode code: " + resultCode);
        // Any code other than RESULT_SUCCESS ends in CREATE_SCENE_MODE_FAIL; the separate cases
        // change only the log message.
        switch (resultCode) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request create scene mode success");
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_OK));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request create scene mode fail :" + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request create scene mode status :" + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                break;
            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.CREATE_SCENE_MODE_FAIL));
                break;
        }
    }



    /**
     * Unlike the other onRep* handlers, it logs only the result code and not the whole reply.
     */
    public void onRepDeleteSceneMode(SHSceneModeDeleteRsp sceneModeDeleteRsp){
        if (sceneModeDeleteRsp == null) {
            MyLog.e(TAG, "scene#decode sceneModeDeleteRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = sceneModeDeleteRsp.getResultCode();
        MyLog.d(TAG, "scene#sceneModeDeleteRsp code: " + resultCode);
        switch (resultCode) {
            case RESULT_SUCCESS:{
                MyLog.d(TAG, "request delete scene mode success");
                // The id comes from the server's reply and not from the request, so a reply naming
                // scene mode 42 produces a DELETE_SCENE_MODE_OK event with sceneModeId 42.
                long sceneModeId = sceneModeDeleteRsp.getSceneModeId();
                MyLog.d(TAG, "sceneModeId = " + sceneModeId);
                SceneEvent sceneEventSuccess = new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_OK);
                sceneEventSuccess.setSceneModeId(sceneModeId);
                triggerEvent(sceneEventSuccess);
                break;
            }
            // Validation failure, send failure and unknown codes all post DELETE_SCENE_MODE_FAIL,
            // which carries no scene-mode id.
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request delete scene mode fail : " + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request delete scene mode status : " + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                break;
            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.DELETE_SCENE_MODE_FAIL));
                break;
        }
    }


    /**
     * Turns a parsed modify reply into MODIFY_SCENE_MODE_OK or MODIFY_SCENE_MODE_FAIL, with no
     * payload on either event.
     */
    public void onRepMofifySceneMode(SHSceneModeModifyRsp sceneModeModifyRsp){
        MyLog.d(TAG, "scene#onRepMofifySceneMode sceneModeModifyRsp: " + sceneModeModifyRsp);
        if (sceneModeModifyRsp == null) {
            MyLog.e(TAG, "scene#decode sceneModeModifyRsp failed");
            triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
            return;
        }
        SHBaseDefine.ResultCode resultCode = sceneModeModifyRsp.getResultCode();
        MyLog.d(TAG, "scene#onRepMofifySceneMode code: " + resultCode);
        // As in the other handlers, RESULT_SUCCESS is the only code that yields the OK event.
        switch (resultCode) {
            case RESULT_SUCCESS:
                MyLog.d(TAG, "request modify scene mode success");
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_OK));
                break;
            case RESULT_VALIDATE_FAILED:
                MyLog.e(TAG, "request modify scene mode fail :" + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                break;
            case RESULT_SEND_FAILED:
                MyLog.e(TAG, "request modify scene mode status : " + resultCode);
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                break;
            default:
                triggerEvent(new SceneEvent(SceneEvent.Event.MODIFY_SCENE_MODE_FAIL));
                break;
        }
    }

    /**
     * Has an empty body, so a call sends no request and posts no event.
     */
    public void reqModifySceneModeGroup(long userId, int index, long sceneModeId, List<SceneModeGroupEntity> sceneModeGroupEntityList) {
    }
}
