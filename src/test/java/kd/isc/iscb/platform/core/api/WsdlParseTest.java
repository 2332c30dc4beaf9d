/*
 * Gives AxisServiceParser.parseByContent a WSDL held as text and checks the Axis2 service it
 * returns. The document-literal WSDL has one service over a port type with two operations, each
 * with its own input and output messages. One test reads back the service name and the operation
 * names. The other gives a truncated text and expects IscBizException; any other exception, or a
 * successful parse, fails the test.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.junit.Test;

import kd.isc.iscb.platform.core.api.wsdl.AxisServiceParser;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A WSDL text parsed into its service and operations.
 */
public class WsdlParseTest {

	/**
	 * A WSDL 1.1 text whose schema, messages, port type, SOAP binding and service are all inline,
	 * with no imports. Each operation wraps its request and response in elements of its own and
	 * has its own soapAction. The service is OrderService, at a loopback address.
	 */
	private static final String WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n"
			+ "  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:orders\" targetNamespace=\"urn:orders\">\n"
			+ "  <wsdl:types><xsd:schema targetNamespace=\"urn:orders\" elementFormDefault=\"qualified\">\n"
			+ "    <xsd:element name=\"getOrder\"><xsd:complexType><xsd:sequence><xsd:element name=\"code\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
			+ "    <xsd:element name=\"getOrderResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"amount\" type=\"xsd:decimal\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
			+ "    <xsd:element name=\"cancelOrder\"><xsd:complexType><xsd:sequence><xsd:element name=\"code\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
			+ "    <xsd:element name=\"cancelOrderResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"ok\" type=\"xsd:boolean\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
			+ "  </xsd:schema></wsdl:types>\n"
			+ "  <wsdl:message name=\"getOrderIn\"><wsdl:part name=\"p\" element=\"tns:getOrder\"/></wsdl:message>\n"
			+ "  <wsdl:message name=\"getOrderOut\"><wsdl:part name=\"p\" element=\"tns:getOrderResponse\"/></wsdl:message>\n"
			+ "  <wsdl:message name=\"cancelOrderIn\"><wsdl:part name=\"p\" element=\"tns:cancelOrder\"/></wsdl:message>\n"
			+ "  <wsdl:message name=\"cancelOrderOut\"><wsdl:part name=\"p\" element=\"tns:cancelOrderResponse\"/></wsdl:message>\n"
			+ "  <wsdl:portType name=\"OrderPort\">\n"
			+ "    <wsdl:operation name=\"getOrder\"><wsdl:input message=\"tns:getOrderIn\"/><wsdl:output message=\"tns:getOrderOut\"/></wsdl:operation>\n"
			+ "    <wsdl:operation name=\"cancelOrder\"><wsdl:input message=\"tns:cancelOrderIn\"/><wsdl:output message=\"tns:cancelOrderOut\"/></wsdl:operation>\n"
			+ "  </wsdl:portType>\n"
			+ "  <wsdl:binding name=\"OrderBinding\" type=\"tns:OrderPort\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
			+ "    <wsdl:operation name=\"getOrder\"><soap:operation soapAction=\"urn:getOrder\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n"
			+ "    <wsdl:operation name=\"cancelOrder\"><soap:operation soapAction=\"urn:cancelOrder\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>\n"
			+ "  </wsdl:binding>\n"
			+ "  <wsdl:service name=\"OrderService\"><wsdl:port name=\"OrderPort\" binding=\"tns:OrderBinding\"><soap:address location=\"http://127.0.0.1:9/orders\"/></wsdl:port></wsdl:service>\n"
			+ "</wsdl:definitions>\n";

	@Test
	public void wsdlTextGivesTheServiceAndItsOperations() {
		AxisService service = AxisServiceParser.parseByContent(WSDL);
		assertEquals("OrderService", service.getName());
		// TreeSet sorts the names, so the string compared below does not depend on the order in
		// which Axis2 iterates the operations.
		Set<String> names = new TreeSet<>();
		for (Iterator<AxisOperation> it = service.getOperations(); it.hasNext();) {
			// Operation names are QNames, and only their local parts are compared.
			names.add(it.next().getName().getLocalPart());
		}
		assertEquals("[cancelOrder, getOrder]", names.toString());
	}

	@Test
	public void brokenWsdlIsRefused() {
		try {
			// An unclosed start tag. fail raises AssertionError, which is not an IscBizException,
			// so a successful parse escapes the catch and fails the test.
			AxisServiceParser.parseByContent("<wsdl:definitions");
			fail("a broken text was parsed");
		} catch (IscBizException expected) {
		}
	}
}
