/*
 * Wraps a payload of type T in an AsyncBean inside a serializable envelope, which RabbitMQProducer
 * turns into JSON before publishing. Both constructors that take arguments keep only the bean or
 * the payload, and they store none of their string arguments.
 */
package weaver.monitor.rule.common.ui.services.secondev.entity;

import java.io.Serializable;

public class MqMessage<T> implements Serializable {

        private static final long serialVersionUID = 1L;
        private AsyncBean<T> asyncBean;

        public MqMessage() {

        }

        public MqMessage(String producerApplicationName, String serverName, AsyncBean<T> asyncBean) {
            this.asyncBean = asyncBean;
        }

        public AsyncBean<T> getAsyncBean() {
            return asyncBean;
        }

        public void setAsyncBean(AsyncBean<T> asyncBean) {
            this.asyncBean = asyncBean;
        }

        // ==================== 内部类 ====================

        public static class AsyncBean<T> implements Serializable {

            /**
             * Fastjson serialises through the getters, so the payload appears as the message field
             * nested under asyncBean.
             */
            private T message;

            // 公共无参构造器
            public AsyncBean() {}

            // 公共有参构造器
            public AsyncBean(String queue, String topic, T message) {
                this.message = message;
            }

            // Getters
            public T getMessage() { return message; }

            // Setters
            public void setMessage(T message) { this.message = message; }

        }
    }
