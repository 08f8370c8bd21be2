package backend;

import static backend.Api.fail;
import static backend.Api.obj;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The content of the backend stand-in (see BackendServer): the VPN channel list with its OpenVPN
 * profiles, plain and ECDH-encrypted; notices; help questions; the setting switches; the published
 * app release.
 */
final class Catalog {
    static final String CHANNEL_TYPE = "general4", CHANNEL_VERSION = "20260212";
    static final int VPN_PORT = 1194;
    static final byte[] SECURE_LABEL = "PXWiFi.ChannelSecure.v1".getBytes(StandardCharsets.UTF_8);

    final BackendServer server;
    final List<JSONObject> channels = new ArrayList<>();
    final List<JSONObject> notices = new ArrayList<>();
    final List<JSONObject> groups = new ArrayList<>();
    final Map<Integer, List<JSONObject>> questions = new LinkedHashMap<>();
    final Map<String, Integer> switches = new LinkedHashMap<>();
    JSONObject release;
    byte[] releaseApk;

    Catalog(BackendServer server) {
        this.server = server;
        channels.add(channel(1, "免费线路", "免费用户可用，高峰期可能拥堵", 0, 10, 0));
        channels.add(channel(2, "高速线路 A", "VIP 专享，低延迟", 1, 20, 1));
        channels.add(channel(3, "高速线路 B", "VIP 专享，适合视频", 1, 30, 1));
        publishNotice("欢迎使用", "感谢使用 galsatro。遇到问题可在「我的 → 使用帮助」中查看常见问题。");
        group(1, "新手入门",
                question("如何连接加速？", "在首页选择线路后点击中间的按钮即可连接。", "dialog", null, "连接", "线路"),
                question("线路说明", "各线路的适用场景。", "page", "page/line", "线路"));
        group(2, "账号与支付",
                question("如何购买套餐？", "在「商城」选择套餐并使用微信或支付宝支付。", "dialog", null, "支付"),
                question("退款规则", "已付款订单可按剩余天数申请退款。", "page", "page/refund_abount", "退款"));
        group(3, "热点共享",
                question("如何共享热点？", "在「热点」页开启移动热点，其他手机连接后即可共享网络。", "dialog", null, "热点"),
                question("热点帮助", "连接别人热点的常见问题。", "page", "page/mobile_hotspot_help", "热点"));
        switches.put("mobile_hotspot_switch", 1);
        switches.put("allow_normal_register", 1);
        switches.put("online_devices_switch", 1);
        switches.put("usage_records_switch", 1);

        server.on("channel/get2/*", false, r -> channelList(r));
        server.on("channel/get2_secure/*", false, this::secureChannelList);
        server.on("notice/get", true, r -> {
            long known = r.num("version", 0);
            for (int i = notices.size() - 1; i >= 0; i--) {
                if (notices.get(i).getLongValue("version") > known) return notices.get(i);
            }
            return obj("id", 0, "version", 0, "title", "", "content", "");
        });
        server.on("question_group/get", true, r -> obj("list", groups));
        server.on("question/get", true, r -> {
            List<JSONObject> list = questions.get((int) r.num("question_group_id", 0));
            if (list == null) throw fail("问题分类不存在");
            JSONArray out = new JSONArray();
            for (JSONObject q : list) {
                JSONObject copy = new JSONObject(q);
                if (q.get("url") != null) copy.put("url", r.baseUrl + "/h5/" + q.get("url"));
                out.add(copy);
            }
            return obj("list", out);
        });
        server.on("setting/mobile_hotspot_switch", true, r -> {
            int value = switches.get("mobile_hotspot_switch");
            return obj("value", value, "maintenance_title", value == 1 ? "" : value == 2 ? "功能已下线" : "功能维护中",
                    "maintenance_content", value == 1 ? "" : value == 2 ? "热点功能已下线。" : "热点功能维护中，请稍后再试。");
        });
        server.on("setting/allow_normal_register", true, r -> obj("value", switches.get("allow_normal_register")));
        server.on("setting/account_entry_switches", false, r -> obj("online_devices_switch", switches.get("online_devices_switch"),
                "usage_records_switch", switches.get("usage_records_switch")));
        server.on("update/version", true, this::update);
    }

    /** Every channel of a type has the same profile list (uids 1..n): the app's channel sheet shows one row of them. */
    static JSONObject channel(int uid, String name, String describe, int style, int weight, int vip) {
        return obj("uid", uid, "name", name, "describe", describe, "style", style, "weight", weight, "vip", vip,
                "is_test", 0, "type", CHANNEL_TYPE, "profiles", Arrays.asList(profile(1, "UDP", "udp"), profile(2, "TCP", "tcp")));
    }

    static JSONObject profile(int uid, String name, String proto) {
        String content = "client\ndev tun\nproto " + proto + "\nremote 127.0.0.1 " + VPN_PORT
                + "\nnobind\npersist-key\npersist-tun\nauth-user-pass\ncipher AES-256-GCM\nverb 3\n";
        return obj("uid", uid, "name", name, "content", content, "enabled", 1);
    }

    static JSONObject question(String title, String content, String type, String url, String... tags) {
        return obj("title", title, "content", content, "type", type, "url", url, "tags", Arrays.asList(tags));
    }

    void group(int id, String name, JSONObject... list) {
        groups.add(obj("id", id, "name", name));
        questions.put(id, Arrays.asList(list));
    }

    int publishNotice(String title, String content) {
        int id = notices.size() + 1;
        notices.add(obj("id", id, "version", id, "title", title, "content", content));
        return id;
    }

    /** The channels of the requested type. */
    JSONObject channelList(Api.Req r) throws Api.Fail {
        if (!r.path.endsWith("/" + CHANNEL_TYPE)) throw fail("线路类型不存在");
        return obj("version", CHANNEL_VERSION, "list", channels);
    }

    /**
     * The same list inside the plain envelope, sealed for the caller's ephemeral P-256 key: ECDH,
     * HKDF-SHA256 (salt = the nonce's bytes, info = SECURE_LABEL), AES-256-GCM with the nonce as AAD.
     */
    Object secureChannelList(Api.Req r) throws Api.Fail {
        String nonce = r.need("nonce");
        byte[] clientKey = decode(r.need("client_ephemeral_pubkey")), salt = decode(nonce);
        if (clientKey == null || clientKey.length != 65 || clientKey[0] != 4 || salt == null) throw fail("invalid client key");
        String plain = JSON.toJSONString(obj("code", 200, "msg", "ok", "data", channelList(r), "time", server.now()),
                SerializerFeature.DisableCircularReferenceDetect);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), Api.RANDOM);
            KeyPair own = generator.generateKeyPair();
            ECPublicKey ownPublic = (ECPublicKey) own.getPublic();
            PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                    new BigInteger(1, Arrays.copyOfRange(clientKey, 1, 33)), new BigInteger(1, Arrays.copyOfRange(clientKey, 33, 65))),
                    ownPublic.getParams()));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own.getPrivate());
            agreement.doPhase(peer, true);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            mac.init(new SecretKeySpec(mac.doFinal(agreement.generateSecret()), "HmacSHA256"));
            mac.update(SECURE_LABEL);
            byte[] key = mac.doFinal(new byte[]{1});
            byte[] iv = new byte[12];
            Api.RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(nonce.getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] point = new byte[65];
            point[0] = 4;
            System.arraycopy(fixed(ownPublic.getW().getAffineX()), 0, point, 1, 32);
            System.arraycopy(fixed(ownPublic.getW().getAffineY()), 0, point, 33, 32);
            return obj("alg", "ECDH-ES+A256GCM", "nonce", nonce, "server_pubkey", encode(point), "iv", encode(iv),
                    "tag", encode(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)),
                    "ciphertext", encode(Arrays.copyOf(sealed, sealed.length - 16)));
        } catch (GeneralSecurityException e) {
            throw fail("invalid client key");
        }
    }

    static byte[] fixed(BigInteger value) {
        byte[] bytes = value.toByteArray(), out = new byte[32];
        int n = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
        return out;
    }

    static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] decode(String text) {
        try {
            return Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    Object update(Api.Req r) throws Api.Fail {
        if (!"android".equals(r.str("type"))) throw fail("不支持的平台");
        long code = r.num("version_code", 0);
        if (release == null || release.getLongValue("new_version_code") <= code) {
            return obj("new_version_code", code, "new_version_name", r.str("version_name"), "short_desc", "已是最新版本",
                    "desc", "", "download_url", "", "force_upgrade", false);
        }
        JSONObject offer = new JSONObject(release);
        offer.put("download_url", r.baseUrl + "/api/v1/update/download?type=android&version_code=" + release.get("new_version_code"));
        return offer;
    }

    void publishRelease(int versionCode, String versionName, String desc, boolean force, byte[] apk) {
        release = obj("new_version_code", versionCode, "new_version_name", versionName,
                "short_desc", desc.split("\n", 2)[0], "desc", desc, "download_url", "", "force_upgrade", force);
        releaseApk = apk.clone();
    }

    /** The published APK for update/download, or null when that version is not the published one. */
    byte[] apk(String type, String versionCode) {
        if (release == null || !"android".equals(type)) return null;
        return versionCode == null || versionCode.equals(release.getString("new_version_code")) ? releaseApk : null;
    }
}
