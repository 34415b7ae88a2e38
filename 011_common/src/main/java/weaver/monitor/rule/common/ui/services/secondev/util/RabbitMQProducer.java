/*
 * Publishes a business data map as a persistent JSON message to one of two RabbitMQ queues and
 * waits for the broker to confirm it. getConnection opens one connection lazily from Nacos
 * settings, keeps it in a static field, and reopens it when it is found closed. Each send opens
 * its own channel on that shared connection and closes the channel afterwards. closeConnection
 * closes the shared connection, and the next send opens a new one.
 */
package weaver.monitor.rule.common.ui.services.secondev.util;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import weaver.monitor.rule.common.ui.services.secondev.entity.MqMessage;
import weaver.monitor.rule.common.ui.util.NacosUtil;

public class RabbitMQProducer {


    private final static SecondevFileLogger logger = SecondevFileLogger.getInstance();

    private static Connection connection;
    private static final Object lock = new Object();

    private static final String RESTART_QUEUE = "SECONDEV_RESTART_QUEUE";
    private static final String UPGRADE_QUEUE = "SECONDEV_UPGRADE_QUEUE";

    private static final boolean PUBLISHER_CONFIRMS = true;

    private static final int MAX_RETRIES = 3;
    private static final long RETRY_INTERVAL = 1000; // 重试间隔（毫秒）

    private static Connection getConnection() throws IOException, TimeoutException {
        // The outer check skips the lock when an open connection exists; the inner check stops two
        // threads that both saw a closed connection from each opening one.
        if (connection == null || !connection.isOpen()) {
            synchronized (lock) {
                if (connection == null || !connection.isOpen()) {
                	String host = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.host");
                	String port = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.port");
                	String username = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.username");
                	String password = NacosUtil.getSingleConfigByDataId("weaver.properties", "spring.rabbitmq.password");
                    logger.info(host+ " "+ port+ " "+username);
                    
                	ConnectionFactory factory = new ConnectionFactory();
                    factory.setHost(host);
                    // A missing or non-numeric port setting makes parseInt throw
                    // NumberFormatException, which propagates out of send before any channel is
                    // opened.
                    factory.setPort(Integer.parseInt(port));
                    factory.setUsername(username);
                    factory.setPassword(password);
                    factory.setConnectionTimeout(5000); // 连接超时 5s
                    factory.setRequestedHeartbeat(30);  // 心跳检测
                    connection = factory.newConnection();
                    logger.info("RabbitMQ 连接已建立");
                }
            }
        }
        return connection;
    }

    public static void send(Map<String, Object> businessData,String type) throws Exception {
        MqMessage.AsyncBean<Map<String, Object>> asyncBean = new MqMessage.AsyncBean<>();
        asyncBean.setMessage(businessData);
    
        MqMessage<Map<String, Object>> msg = new MqMessage<>();
        msg.setAsyncBean(asyncBean);
 
        // Any type other than exactly restart, including null, selects the upgrade queue;
        // ServiceStartupMonitor passes SECONDEV_UPGRADE_QUEUE, which therefore goes to the upgrade
        // queue.
        String queueName = "restart".equals(type) ? RESTART_QUEUE : UPGRADE_QUEUE;
        // The connection is opened outside the try, so connection failures propagate to the
        // caller. Failures inside the try are logged and then rethrown.
        Connection conn = getConnection();
        // Try-with-resources closes the channel on success and on failure, while the shared
        // connection stays open.
        try (Channel channel = conn.createChannel()) {
            // The queue is declared durable, non-exclusive and not auto-deleted on every send;
            // redeclaring it with the same arguments has no effect, but different arguments on an
            // existing queue make the broker close the channel.
            channel.queueDeclare(queueName, true, false, false, null);
            // 启用 Publisher Confirms（关键！）
            channel.confirmSelect();
            // 可选：监听消息是否被路由到队列（防丢）
            channel.addReturnListener(returnMessage -> {
                // Because basicPublish sets mandatory to true, a message that the broker cannot
                // route is returned and logged here.
                logger.info("消息路由失败: " + new String(returnMessage.getBody()));
            });
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("application/json")
                    .deliveryMode(2) // 2=持久化消息
                    .messageId(UUID.randomUUID().toString())
                    .build();
            // The resulting JSON has the shape {"asyncBean":{"message":{...}}}, encoded as UTF-8.
            byte[] body = JSONObject.toJSONString(msg).getBytes(StandardCharsets.UTF_8);
            // 发送消息
            channel.basicPublish("", queueName, true, properties, body);
            // 等待确认（关键！）
            boolean ack = channel.waitForConfirms(5000); // 等待 5 秒
            // waitForConfirms returns false on a broker nack and throws TimeoutException after
            // 5000 ms; in both cases the catch below logs the failure and rethrows it.
            if (!ack) {
                throw new IOException("未收到 Broker 确认");
            }
            logger.info("消息发送成功 (队列=" + queueName + ")");
        } catch (Exception e) {
            logger.info("发送消息失败 (队列=" + queueName + "): " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    public static void closeConnection() {
        // Does nothing when no connection was opened or the connection is already closed; an
        // IOException from close is logged and not thrown.
        if (connection != null && connection.isOpen()) {
            try {
                connection.close();
                logger.info("RabbitMQ 连接已关闭");
            } catch (IOException e) {
                logger.info("connection,关闭连接异常");
            }
        }
    }
}
