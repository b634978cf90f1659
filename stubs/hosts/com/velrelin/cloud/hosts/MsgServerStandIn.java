/*
 * Stand-in of the msg server (the smart-home cloud), for tests on this machine only.
 * - HTTP look-up on 127.0.0.1:9880 /msg_server (the path of Constant.ACCESS_MSG_ADDRESS; the hosts file maps
 *   *.vendor.example and *.msg-host.example to 127.0.0.1): {"code":0,"msg":"","priorIP":"127.0.0.1","port":P}.
 * - TCP on 127.0.0.1:P, packets = 16-byte big-endian header (int length of the whole packet, short version, flag,
 *   serviceId, commandId, seqnum, reserved) + protobuf body. A reply has the request's serviceId, commandId + 1
 *   and seqnum; pushes (3073, 3081) carry seqnum 0.
 * It keeps users (md5 passwords), issued verify codes (for a telephone or an e-mail), gateways (MAC, owner) and
 * their devices, mounted suits and scenes. Binding a gateway MAC (2587) moves the gateway's devices to the user's room.
 * A registered user gets a room of its own; room 0 holds the devices that are nobody's.
 */
package com.velrelin.cloud.hosts;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpServer;
import com.velrelin.cloud.protobuf.SHBaseDefine;
import com.velrelin.cloud.protobuf.SHBaseDefine.ResultCode;
import com.velrelin.cloud.protobuf.SHDevice;
import com.velrelin.cloud.protobuf.SHDeviceMessage;
import com.velrelin.cloud.protobuf.SHGateway;
import com.velrelin.cloud.protobuf.SHLogin;
import com.velrelin.cloud.protobuf.SHOther;
import com.velrelin.cloud.protobuf.SHSceneMode;
import com.velrelin.cloud.protobuf.SHUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgServerStandIn {

    public static final int HTTP_PORT = 9880;

    static class User {
        long id, inRoomId;
        String phone = "", email = "", md5Pwd, nickName = "", realName = "", domain = "", avatar = "";
        int gender;
    }

    static class Device {
        long id, roomId, gatewayId;
        String mac, name;
        int status; // DeviceHistoryStatusType number
        boolean connected = true;
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<String, Long> gatewayIds = new HashMap<>(); // gateway MAC -> gateway id
    private final Map<Long, Long> gatewayUsers = new HashMap<>(); // gateway id -> owner (0: nobody's)
    private final Map<String, String> codes = new HashMap<>(); // account -> issued code
    private final Map<String, String> expiredCodes = new HashMap<>();
    private final Map<Long, SHBaseDefine.SceneModeInfo> scenes = new LinkedHashMap<>();
    private final List<String> mountedMacs = new ArrayList<>();
    private final List<String> acks = new ArrayList<>(); // "3074:<historyId>", "3082:<gatewayId>"
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private String lastCode;
    private long nextId = 20000;
    private long historyId = 1;

    private HttpServer http;
    private ServerSocket tcp;

    public MsgServerStandIn() {
        resetUsers();
        addDevice(8001, 501, 7001, "AA:BB:CC:00:00:01", "Socket 1-1", 0);
        addDevice(8002, 501, 7001, "AA:BB:CC:00:00:01", "Socket 1-2", 1);
        addDevice(8003, 501, 7003, "AA:BB:CC:00:00:02", "Socket 2-1", 0);
        addDevice(8004, 502, 7002, "AA:BB:CC:00:00:03", "Socket 3-1", 1);
        addGateway(7001, "00:0C:43:00:70:01", 10001);
        addGateway(7003, "00:0C:43:00:70:03", 10001);
        addGateway(7002, "00:0C:43:00:70:02", 10002);
        // nobody's yet: the device stand-in's Wi-Fi MAC, with a plug of two switches
        addGateway(7004, "00:0C:43:18:55:19", 0);
        addDevice(8005, 0, 7004, "AA:BB:CC:00:00:04", "Socket 4-1", 0);
        addDevice(8006, 0, 7004, "AA:BB:CC:00:00:04", "Socket 4-2", 0);
    }

    private void addGateway(long id, String mac, long userId) {
        gatewayIds.put(mac, id);
        gatewayUsers.put(id, userId);
    }

    private void addUser(long id, String phone, String email, String pwd, String nick, long room) {
        User u = new User();
        u.id = id;
        u.phone = phone;
        u.email = email;
        u.md5Pwd = md5(pwd);
        u.nickName = nick;
        u.realName = phone.isEmpty() ? email : phone;
        u.inRoomId = room;
        users.put(id, u);
    }

    private void addDevice(long id, long room, long gateway, String mac, String name, int status) {
        Device d = new Device();
        d.id = id;
        d.roomId = room;
        d.gatewayId = gateway;
        d.mac = mac;
        d.name = name;
        d.status = status;
        devices.put(id, d);
    }

    static String md5(String s) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- start / stop

    public void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(lo, 0));
        http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 0);
        http.createContext("/msg_server", ex -> {
            byte[] b = ("{\"code\":0,\"msg\":\"\",\"priorIP\":\"127.0.0.1\",\"port\":" + tcp.getLocalPort() + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        http.start();
        Thread t = new Thread(this::acceptLoop, "msg-standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Conn c = new Conn(tcp.accept());
                conns.add(c);
                Thread t = new Thread(c::readLoop, "msg-standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- state for tests

    /** back to the two seeded users (Alice 13800000001/123456, Bob bob@example.com/abc123), no codes issued */
    public synchronized void resetUsers() {
        users.clear();
        codes.clear();
        expiredCodes.clear();
        addUser(10001, "13800000001", "", "123456", "Alice", 501);
        addUser(10002, "", "bob@example.com", "abc123", "Bob", 502);
    }

    /** the codes issued so far expire: using one gives RESULT_VERIFY_CODE_EXPIRED */
    public synchronized void expireVerifyCodes() {
        expiredCodes.putAll(codes);
        codes.clear();
    }

    public synchronized String nickName(String account) {
        User u = byAccount(account);
        return u == null ? null : u.nickName;
    }

    /** UserGenderType number: 0 male, 1 female, 2 unknown */
    public synchronized int gender(String account) {
        return byAccount(account).gender;
    }

    public synchronized String avatar(String account) {
        User u = byAccount(account);
        return u == null ? null : u.avatar;
    }

    /** true if the account logs in with this password */
    public synchronized boolean checkPassword(String account, String pwd) {
        User u = byAccount(account);
        return u != null && u.md5Pwd.equals(md5(pwd));
    }

    public synchronized String lastVerifyCode() {
        return lastCode;
    }

    public synchronized int deviceStatus(long deviceId) {
        return devices.get(deviceId).status;
    }

    public synchronized String deviceName(long deviceId) {
        return devices.get(deviceId).name;
    }

    public synchronized List<String> mountedMacs() {
        return new ArrayList<>(mountedMacs);
    }

    public synchronized List<String> acks() {
        return new ArrayList<>(acks);
    }

    /** moves a device to another room (0: nobody's) */
    public synchronized void setRoom(long deviceId, long roomId) {
        devices.get(deviceId).roomId = roomId;
    }

    /** the gateway and its devices become nobody's again */
    public synchronized void unbindGateway(long gatewayId) {
        gatewayUsers.put(gatewayId, 0L);
        for (Device d : devices.values()) {
            if (d.gatewayId == gatewayId) {
                d.roomId = 0;
            }
        }
    }

    /** device state changed on the device side: 3073 to the logged-in clients; the history id */
    public long pushDeviceStatus(long deviceId, int status) {
        synchronized (this) {
            devices.get(deviceId).status = status;
        }
        return pushHistory(deviceId);
    }

    /** gateway went on/off line: 3081 to the logged-in clients */
    public void pushGatewayWorkStatus(long gatewayId, boolean connected) {
        synchronized (this) {
            for (Device d : devices.values()) {
                if (d.gatewayId == gatewayId) {
                    d.connected = connected;
                }
            }
        }
        for (Conn c : conns) {
            if (c.userId != 0) {
                c.send(12, 3081, (short) 0, SHDeviceMessage.SHGatewayWorkStatusMsgData.newBuilder()
                        .setUserId(c.userId).setGatewayId(gatewayId)
                        .setGatewayWorkStatusType(connected ? SHBaseDefine.GatewayWorkStatusType.GATEWAY_WORK_STATUS_CONNECTED
                                : SHBaseDefine.GatewayWorkStatusType.GATEWAY_WORK_STATUS_DISCONNECTED).build());
            }
        }
    }

    private long pushHistory(long deviceId) {
        SHBaseDefine.DeviceHistoryInfo info;
        synchronized (this) {
            info = SHBaseDefine.DeviceHistoryInfo.newBuilder().setHistoryId(historyId++).setDeviceId(deviceId)
                    .setDeviceStatusValue(devices.get(deviceId).status).build();
        }
        for (Conn c : conns) {
            if (c.userId != 0) {
                c.send(12, 3073, (short) 0, SHDeviceMessage.SHDeviceMsgData.newBuilder().setUserId(c.userId)
                        .setMsgType(SHBaseDefine.MessageType.MESSAGE_TYPE_DEVICE).setDeviceHistoryInfo(info).build());
            }
        }
        return info.getHistoryId();
    }

    private User byAccount(String account) {
        if (account == null || account.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (account.equals(u.phone) || account.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static String account(SHBaseDefine.VerifyCodeType type, String telephone, String email) {
        return type == SHBaseDefine.VerifyCodeType.VERIFY_CODE_TYPE_EMAIL ? email : telephone;
    }

    private SHBaseDefine.DeviceInfo deviceInfo(Device d) {
        return SHBaseDefine.DeviceInfo.newBuilder().setDeviceId(d.id).setRoomId(d.roomId).setGatewayId(d.gatewayId)
                .setDeviceType(SHBaseDefine.DeviceType.DEVICE_TYPE_SWITCH).setMac(d.mac).setDeviceName(d.name)
                .setStatus(SHBaseDefine.DeviceStatusType.DEVICE_STATUS_VALID)
                .setWorkStatus(d.connected ? SHBaseDefine.DeviceWorkStatusType.DEVICE_WORK_STATUS_CONNECTED
                        : SHBaseDefine.DeviceWorkStatusType.DEVICE_WORK_STATUS_DISCONNECTED)
                .setDeviceStatusValue(d.status).build();
    }

    // ---- requests

    /** the reply body, or null for none */
    private synchronized MessageLite handle(Conn conn, int cid, byte[] body) throws InvalidProtocolBufferException {
        switch (cid) {
            case 259: {
                SHLogin.SHLoginReq req = SHLogin.SHLoginReq.parseFrom(body);
                User u = byAccount(req.getUserName());
                if (u == null || !u.md5Pwd.equals(req.getPassword())) {
                    return SHLogin.SHLoginRes.newBuilder()
                            .setResultCode(SHBaseDefine.ResultType.REFUSE_REASON_DB_VALIDATE_FAILED).build();
                }
                conn.userId = u.id;
                return SHLogin.SHLoginRes.newBuilder().setResultCode(SHBaseDefine.ResultType.REFUSE_REASON_NONE)
                        .setOnlineStatus(SHBaseDefine.UserStatType.USER_STATUS_ONLINE)
                        .setUserInfo(SHBaseDefine.UserInfo.newBuilder().setUserId(u.id).setInroomId(u.inRoomId)
                                .setStatus(SHBaseDefine.UserStatusType.USER_STATUS_VALID).setUserNickName(u.nickName)
                                .setUserRealName(u.realName).setUserDomain(u.domain).setUserPhone(u.phone)
                                .setEmail(u.email).setAvatarUrl(u.avatar).setUserGenderValue(u.gender)).build();
            }
            case 261:
                SHLogin.SHLogoutReq.parseFrom(body);
                conn.userId = 0;
                return SHLogin.SHLogoutRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS).build();
            case 513: {
                SHUser.SHUserRegisterReq req = SHUser.SHUserRegisterReq.parseFrom(body);
                String account = account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail());
                ResultCode code = ResultCode.RESULT_SUCCESS;
                if (byAccount(account) != null) {
                    code = ResultCode.RESULT_USER_HAS_REGISTERED;
                } else if (req.getVerifyCode().equals(expiredCodes.get(account))) {
                    code = ResultCode.RESULT_VERIFY_CODE_EXPIRED;
                } else if (account.isEmpty() || !req.getVerifyCode().equals(codes.get(account))) {
                    code = ResultCode.RESULT_VALIDATE_FAILED;
                } else {
                    codes.remove(account);
                    User u = new User();
                    u.id = nextId++;
                    u.phone = req.getTelephone();
                    u.email = req.getEmail();
                    u.realName = account;
                    u.md5Pwd = req.getPassword();
                    u.inRoomId = nextId++; // a room of its own: room 0 holds the devices that are nobody's
                    users.put(u.id, u);
                }
                return SHUser.SHUserRegisterRsp.newBuilder().setResultCode(code).setTelephone(req.getTelephone())
                        .setEmail(req.getEmail()).build();
            }
            case 515: {
                SHUser.SHUserModifyInfoReq req = SHUser.SHUserModifyInfoReq.parseFrom(body);
                User u = users.get(req.getUserId());
                if (u != null) {
                    u.realName = req.getUserRealName();
                    u.domain = req.getUserDomain();
                    u.nickName = req.getUserNickName();
                    u.gender = req.getUserGenderValue();
                }
                return SHUser.SHUserModifyInfoRsp.newBuilder().setUserId(req.getUserId())
                        .setResultCode(u == null ? ResultCode.RESULT_VALIDATE_FAILED : ResultCode.RESULT_SUCCESS).build();
            }
            case 517: {
                SHUser.SHUserResetPasswordReq req = SHUser.SHUserResetPasswordReq.parseFrom(body);
                String account = account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail());
                User u = byAccount(account);
                ResultCode code = ResultCode.RESULT_VALIDATE_FAILED;
                if (u != null && req.getVerifyCode().equals(codes.get(account))) {
                    codes.remove(account);
                    u.md5Pwd = req.getNewPassword();
                    code = ResultCode.RESULT_SUCCESS;
                }
                return SHUser.SHUserResetPasswordRsp.newBuilder().setResultCode(code).setTelephone(req.getTelephone())
                        .setEmail(req.getEmail()).build();
            }
            case 519: {
                SHUser.SHUserChangeAvatarReq req = SHUser.SHUserChangeAvatarReq.parseFrom(body);
                User u = users.get(req.getUserId());
                if (u != null) {
                    u.avatar = req.getImgFilePath();
                }
                return SHUser.SHUserChangeAvatarRsp.newBuilder()
                        .setResultCode(u == null ? ResultCode.RESULT_VALIDATE_FAILED : ResultCode.RESULT_SUCCESS).build();
            }
            case 1813: {
                SHOther.SHGetVerifyCodeReq req = SHOther.SHGetVerifyCodeReq.parseFrom(body);
                String account = account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail());
                boolean registered = byAccount(account) != null;
                ResultCode code = ResultCode.RESULT_SUCCESS;
                if (account.isEmpty()) {
                    code = ResultCode.RESULT_VALIDATE_FAILED;
                } else if (req.getVerifyCodeTemplet() == SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_REGISTER && registered) {
                    code = ResultCode.RESULT_USER_HAS_REGISTERED;
                } else if (req.getVerifyCodeTemplet() == SHBaseDefine.VerifyCodeTemplet.VERIFY_CODE_TEMPLET_RESET_PWD && !registered) {
                    code = ResultCode.RESULT_VALIDATE_FAILED;
                } else {
                    lastCode = String.format("%06d", random.nextInt(1000000));
                    codes.put(account, lastCode);
                }
                return SHOther.SHGetVerifyCodeRsp.newBuilder().setResultCode(code).setTelephone(req.getTelephone())
                        .setEmail(req.getEmail()).build();
            }
            case 1815: {
                SHOther.SHVerifyCodeIsValidReq req = SHOther.SHVerifyCodeIsValidReq.parseFrom(body);
                String account = account(req.getVerifyCodeType(), req.getTelephone(), req.getEmail());
                return SHOther.SHVerifyCodeIsValidRsp.newBuilder().setTelephone(req.getTelephone()).setEmail(req.getEmail())
                        .setResultCode(req.getVerifyCode().equals(codes.get(account))
                                ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_VALIDATE_FAILED).build();
            }
            case 2587: {
                SHGateway.SHGatewaySendMacReq req = SHGateway.SHGatewaySendMacReq.parseFrom(body);
                Long gw = gatewayIds.get(req.getGatewayMac());
                // an unknown MAC, or a gateway bound to another user, is refused
                if (gw == null || (gatewayUsers.get(gw) != 0 && gatewayUsers.get(gw) != req.getUserId())) {
                    return SHGateway.SHGatewaySendMacRsp.newBuilder().setResultCode(ResultCode.RESULT_VALIDATE_FAILED).build();
                }
                gatewayUsers.put(gw, req.getUserId());
                for (Device d : devices.values()) {
                    if (d.gatewayId == gw) {
                        d.roomId = req.getRoomId();
                    }
                }
                return SHGateway.SHGatewaySendMacRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS).build();
            }
            case 2817: {
                SHDevice.SHNormalDeviceListReq req = SHDevice.SHNormalDeviceListReq.parseFrom(body);
                SHDevice.SHNormalDeviceListRsp.Builder rsp = SHDevice.SHNormalDeviceListRsp.newBuilder()
                        .setResultCode(ResultCode.RESULT_SUCCESS);
                for (Device d : devices.values()) {
                    if (d.roomId == req.getRoomId()) {
                        rsp.addDeviceInfoList(deviceInfo(d));
                    }
                }
                return rsp.build();
            }
            case 2823: {
                SHDevice.SHDeviceModifyReq req = SHDevice.SHDeviceModifyReq.parseFrom(body);
                Device d = devices.get(req.getDeviceId());
                if (d != null) {
                    d.name = req.getDeviceName();
                }
                return SHDevice.SHDeviceModifyRsp.newBuilder()
                        .setResultCode(d == null ? ResultCode.RESULT_VALIDATE_FAILED : ResultCode.RESULT_SUCCESS).build();
            }
            case 2849: {
                SHDevice.SHDeviceStatusControlByAppReq req = SHDevice.SHDeviceStatusControlByAppReq.parseFrom(body);
                List<Long> done = new ArrayList<>();
                for (long id : req.getDeviceIdListList()) {
                    Device d = devices.get(id);
                    if (d != null) {
                        d.status = req.getDeviceHistoryStatusValue();
                        done.add(id);
                    }
                }
                return SHDevice.SHDeviceStatusControlByAppRsp.newBuilder().addAllDeviceIdList(done)
                        .setResultCode(done.isEmpty() ? ResultCode.RESULT_VALIDATE_FAILED : ResultCode.RESULT_SUCCESS).build();
            }
            case 2873:
                mountedMacs.add(SHDevice.SHSuitMountReq.parseFrom(body).getMac());
                return SHDevice.SHSuitMountRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS).build();
            case 3074:
                acks.add("3074:" + SHDeviceMessage.SHDeviceMsgDataAck.parseFrom(body).getHistoryId());
                return SHDeviceMessage.SHDeviceMsgDataAck.getDefaultInstance();
            case 3082:
                acks.add("3082:" + SHDeviceMessage.SHGatewayWorkStatusMsgDataAck.parseFrom(body).getGatewayId());
                return SHDeviceMessage.SHGatewayWorkStatusMsgDataAck.getDefaultInstance();
            case 3841: {
                SHSceneMode.SHNormalSceneModeListReq req = SHSceneMode.SHNormalSceneModeListReq.parseFrom(body);
                SHSceneMode.SHNormalSceneModeListRsp.Builder rsp = SHSceneMode.SHNormalSceneModeListRsp.newBuilder()
                        .setResultCode(ResultCode.RESULT_SUCCESS);
                for (SHBaseDefine.SceneModeInfo s : scenes.values()) {
                    if (s.getRoomId() == req.getRoomId()) {
                        rsp.addSceneModeInfoList(s);
                    }
                }
                return rsp.build();
            }
            case 3845: {
                SHBaseDefine.SceneModeInfo s = SHSceneMode.SHSceneModeCreateReq.parseFrom(body).getSceneModeInfo();
                long id = nextId++;
                scenes.put(id, s.toBuilder().setSceneModeId(id).build());
                return SHSceneMode.SHSceneModeCreateRsp.newBuilder().setResultCode(ResultCode.RESULT_SUCCESS).build();
            }
            case 3847: {
                SHBaseDefine.SceneModeInfo s = SHSceneMode.SHSceneModeModifyReq.parseFrom(body).getSceneModeInfo();
                boolean known = scenes.containsKey(s.getSceneModeId());
                if (known) {
                    scenes.put(s.getSceneModeId(), s);
                }
                return SHSceneMode.SHSceneModeModifyRsp.newBuilder()
                        .setResultCode(known ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_VALIDATE_FAILED).build();
            }
            case 3855: {
                long id = SHSceneMode.SHSceneModeDeleteReq.parseFrom(body).getSceneModeId();
                return SHSceneMode.SHSceneModeDeleteRsp.newBuilder().setSceneModeId(id)
                        .setResultCode(scenes.remove(id) != null ? ResultCode.RESULT_SUCCESS : ResultCode.RESULT_VALIDATE_FAILED)
                        .build();
            }
            default:
                return null;
        }
    }

    class Conn {
        final Socket socket;
        final DataOutputStream out;
        volatile long userId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void readLoop() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    int length = in.readInt();
                    in.readShort(); // version
                    in.readShort(); // flag
                    short sid = in.readShort();
                    short cid = in.readShort();
                    short seq = in.readShort();
                    in.readShort(); // reserved
                    byte[] body = new byte[length - 16];
                    in.readFully(body);
                    MessageLite reply = handle(this, cid, body);
                    if (reply != null) {
                        send(sid, cid + 1, seq, reply);
                    }
                    if (reply instanceof SHDevice.SHDeviceStatusControlByAppRsp) {
                        // the new state reaches the clients as 3073 too
                        ((SHDevice.SHDeviceStatusControlByAppRsp) reply).getDeviceIdListList().forEach(MsgServerStandIn.this::pushHistory);
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        synchronized void send(int sid, int cid, short seq, MessageLite msg) {
            byte[] body = msg.toByteArray();
            try {
                out.writeInt(16 + body.length);
                out.writeShort(6);
                out.writeShort(0);
                out.writeShort(sid);
                out.writeShort(cid);
                out.writeShort(seq);
                out.writeShort(0);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
