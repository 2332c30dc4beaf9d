/*
 * Turns WSDL text into an Axis2 AxisService: the text is parsed to a DOM, read into a WSDL4J
 * Definition with import fetching switched off, and then converted by WSDL11ToAxisServiceBuilder.
 */
package kd.isc.iscb.platform.core.api.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.Xml;

import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.w3c.dom.Document;

public class AxisServiceParser {

    private static Log logger = LogFactory.getLog(AxisServiceParser.class);

    public static AxisService parseByUri(String wsdlUri) {
        throw new UnsupportedOperationException();
    }

    /**
     * 根据 wsdl 的流文件获取 AxisService
     */
    public static AxisService parseByContent(String wsdlContent) {
        // Null content is rejected up front with its own message. Any failure in parsing or
        // building, including unchecked errors, is wrapped in an IscBizException that carries the
        // cause.
        if (wsdlContent == null) {
            throw new IscBizException(ResManager.loadKDString("wsdl文本内容不允许为空。", "AxisServiceParser_3", "isc-iscb-platform-core", new Object[0]));
        }
        try {
            Definition definition = parseWsdlSecurely(wsdlContent);
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(definition, null, null);
            return builder.populateService();
        } catch (Throwable e) {
            throw new IscBizException(ResManager.loadKDString("解析wsdl流失败：", "AxisServiceParser_4", "isc-iscb-platform-core", new Object[0]), e);
        }
    }

    private static Definition parseWsdlSecurely(String wsdlContent) throws Exception {
        Document doc = Xml.parse(wsdlContent, true);
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        // Turning verbose off stops the reader from printing progress messages while it reads.
        reader.setFeature("javax.wsdl.verbose", false);
        // Imported documents are not fetched.
        reader.setFeature("javax.wsdl.importDocuments", false);
        // The base URI is null because the definition comes from in-memory content rather than
        // from a location.
        return reader.readWSDL(null, doc);
    }

}
