// Stand-in for the host platform's own RabbitMQ server: not available on this machine, so a connection gives a
// clear error.
package kd.bos.rabbitmq;

import kd.bos.exception.KDException;

public class RabbitmqFactory {
	public static com.rabbitmq.client.Connection getConnection(String name) {
		throw new KDException("the host RabbitMQ server (" + name + ") is not available on this machine");
	}
}
