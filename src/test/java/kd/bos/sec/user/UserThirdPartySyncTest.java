package kd.bos.sec.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormEngine;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Share, and the Ding, Wxqyh and WeLink syncs from the user list, against a directory server on 127.0.0.1 (J22, J47, J48). */
class UserThirdPartySyncTest {
    private HttpServer server;
    private final List<String> received = new ArrayList<>();
    private int errcode;

    @BeforeEach
    void startDirectory() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath() + " "
                + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            byte[] body = ("{\"errcode\":" + errcode + ",\"errmsg\":\"refused\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        for (String key : new String[] {"ding", "wxqyh", "welink", "yzj"}) {
            System.setProperty(key + ".url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + key + "/");
        }
    }

    @AfterEach
    void stopDirectory() {
        server.stop(0);
        for (String key : new String[] {"ding", "wxqyh", "welink", "yzj"}) {
            System.clearProperty(key + ".url");
        }
    }

    static ListView userList() {
        return FormEngine.show(ShowFormHelper.createShowListForm("bos_user", true, 0, false));
    }

    @Test
    void dingSyncSendsUsersAndTheProgressFormFollowsIt() {
        assertTrue(UserSaveTest.save(UserSaveTest.newUser("u-ding-1", "韩七", "13800138091")).isSuccess());
        ListView list = userList();
        list.clickItem("toolbarap", "bar_synding");
        assertTrue(received.stream().anyMatch(r -> r.startsWith("/ding/user/sync") && r.contains("+86-13800138091")));
        FormView progress = (FormView) list.getChildren().get(list.getChildren().size() - 1);
        assertEquals(100, ((ProgressBar) progress.getControl("progressbarap")).poll());
        assertEquals("M00057", ((Label) progress.getControl("syn_dingtalk_labelap")).getText());

        errcode = 1;
        list.clickItem("toolbarap", "bar_synding");
        FormView failed = (FormView) list.getChildren().get(list.getChildren().size() - 1);
        ((ProgressBar) failed.getControl("progressbarap")).poll();
        assertEquals("同步失败：refused", ((Label) failed.getControl("syn_dingtalk_labelap")).getText());
    }

    @Test
    void wxqyhAndWeLinkSyncsReportSuccess() {
        assertTrue(UserSaveTest.save(UserSaveTest.newUser("u-wx-1", "杨八", "13800138092")).isSuccess());
        ListView list = userList();
        list.clickItem("toolbarap", "bar_synwxqyh");
        list.clickItem("toolbarap", "bar_synwelink");
        assertTrue(list.getNotifications().containsAll(List.of("success: M00058", "success: M00059")));
        assertTrue(received.stream().anyMatch(r -> r.startsWith("/wxqyh/user/sync") && r.contains("+86-13800138092")));
        assertTrue(received.stream().anyMatch(r -> r.startsWith("/welink/user/sync") && r.contains("+86-13800138092")));
    }

    @Test
    void shareOpensTheChatOfTheSelectedUsers() {
        DynamicObject user = UserSaveTest.newUser("u-share-1", "朱九", "13800138093");
        user.set("useropenid", "open-share-1");
        assertTrue(UserSaveTest.save(user).isSuccess());
        ListView list = userList();
        list.clickItem("toolbarap", "bar_share");
        assertEquals("tip: M00056", list.getNotifications().get(list.getNotifications().size() - 1));
        list.selectRows(user.getPkValue());
        list.clickItem("toolbarap", "bar_share");
        String url = list.getNotifications().get(list.getNotifications().size() - 1);
        assertTrue(url.startsWith("url: http://127.0.0.1:") && url.endsWith("/yzj/im/chat?openIds=open-share-1"), url);
    }
}
