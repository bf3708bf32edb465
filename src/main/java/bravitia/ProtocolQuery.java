package bravitia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

/** The ProtocolQuery class is used to create XML request strings/request JDOM documents. */
public class ProtocolQuery
{
	/**
	 * The request element; header, then a search or scan section, are appended to it in call
	 * order.
	 */
	private Element root;
	private Namespace protocolNs;
	private Namespace xsiNs;
        private String requestType;
        private boolean filterSet;

        /** Creates a new ProtocolQuery object.
         * @param requestType the type of the XML request. Valid values are 'search', 'capabilities', 
         * and 'scan'.
         * @throws IllegalArgumentException if the string argument requestType is not one of 'search', 
         * 'capabilities', and 'scan' */
        public ProtocolQuery(String requestType)
        {
                this.requestType = requestType;

		this.protocolNs = Namespace.getNamespace(StaticStuff.getParam("protocolNsURI"));
		this.xsiNs = Namespace.getNamespace(StaticStuff.getParam("xsiNsName"), StaticStuff.getParam("xsiNsURI"));

		this.root = new Element("request", this.protocolNs);
		this.root.addNamespaceDeclaration(this.xsiNs);
		String schemaLocString = StaticStuff.getParam("protocolNsURI");
		schemaLocString += " "+StaticStuff.getParam("protocolNsLocation");
		Attribute schemaLocation = new Attribute("schemaLocation", schemaLocString, this.xsiNs);
		this.root.setAttribute(schemaLocation);
		// The namespace and schemaLocation setup above runs before this check, so an invalid type
		// still throws but only after that work.
		if (requestType.equals("search") || requestType.equals("capabilities") || requestType.equals("scan")) {
			Element headerElement = new Element("header", this.protocolNs);
			Element sendTimeElement = new Element("sendTime", this.protocolNs);
			sendTimeElement.addContent(StaticStuff.getDateAndTime());
			Element typeElement = new Element("type", this.protocolNs);
			typeElement.addContent(requestType);
			headerElement.addContent(sendTimeElement);
			headerElement.addContent(typeElement);
			this.root.addContent(headerElement);
		} else {
			throw new IllegalArgumentException(requestType+" is not a valid query type. Use 'search', 'capabilities', or 'scan'");
		}
                // Only a search or scan filter sets this; capabilities requests need none.
                this.filterSet = false;
	}

        /**
         * Puts the source element just before the first type or destination child, so the header
         * keeps its order. Each call adds one more source element.
         */
        public void addSenderIP(String senderIP)
        {
                Element sourceElement = new Element("source", this.protocolNs);
                sourceElement.addContent(senderIP);
                
		Element headerElement = this.root.getChild("header", this.protocolNs);
		List headerChilds = headerElement.getChildren();
                ArrayList newHeaderElementList = new ArrayList();
                boolean alreadyInserted = false;
                
                Iterator iter = headerChilds.iterator();
                while (iter.hasNext()) {
                        Element headElem = (Element)iter.next();
                        if (!alreadyInserted && 
                            (headElem.getName().equalsIgnoreCase("type") || headElem.getName().equalsIgnoreCase("destination"))) 
                        {
                                newHeaderElementList.add(sourceElement);
                                alreadyInserted = true;
                        }
                        // The children are cloned because the originals are still attached to the
                        // header and cannot be added again.
                        newHeaderElementList.add(headElem.clone());
                }

                headerElement.removeChildren();
                
                Iterator iter2 = newHeaderElementList.iterator();
                while (iter2.hasNext()) {
                        headerElement.addContent((Element)iter2.next());
                }
        }

        /** Sets the filter of a search request. Sets the start position and the number of records
         * returned.
         * @param first position of the first record that shall be returned by the supplier
         * @param limit maximum number of records that shall be returned
         * @param query boolean query string consisting of comparison objects (see Comp class) and
         * other boolean queries (QBool class) that are connected by AND, OR, NAND or NOR
         * @param count if false then a count element with "false" is written to the request, else
         * "true" is written; this can save response time if it is set to "false"
         * @throws IllegalArgumentException if this method is called to set the filter for a capabilities
         * or scan request
         * @see Comp
         * @see QBool */
        public void setQuery(int first, int limit, QBool query, boolean count)
        {
                // Each call adds one more search element; calling it twice yields two search
                // sections.
                if (this.requestType.equals("search")) {
			Element theQuery = this.createQuery(query);
                        composeQuery(first, limit, theQuery, count);
                        this.filterSet = true;
                } else {
                        throw new IllegalArgumentException("The setQuery method should only be used for search requests.");
                }
        }

        /** Sets the filter of a search request with a single comparison object. Sets the start 
         * position and the number of records returned.
         * @param first position of the first record that shall be returned by the supplier
         * @param limit maximum number of records that shall be returned
         * @param query single comparison object that is one filter of a search request
         * @param count if false then a count element with "false" is written to the request, else
         * "true" is written
         * @throws IllegalArgumentException if this method is called to set the filter for a capabilities
         * or scan request
         * @see Comp */
        public void setQuery(int first, int limit, Comp query, boolean count)
        {
                if (this.requestType.equals("search")) {
			Element theQuery = this.createQuery(query);
                        composeQuery(first, limit, theQuery, count);
                        this.filterSet = true;
                } else {
                        throw new IllegalArgumentException("The setQuery method should only be used for search requests.");
                }
        }

        /** Sets the filter and the start position and the number of records returned to maximum values 
         * (start=0, number=999999).
         * @param query boolean query string consisting of comparison objects (see Comp class) and
         * other boolean queries (QBool class) that are connected by AND, OR, NAND or NOR
         * @param count if false then a count element with "false" is written to the request, else
         * "true" is written
         * @throws IllegalArgumentException if this method is called to set the filter for a capabilities
         * or scan request
         * @see Comp 
         * @see QBool */
	public void setQuery(QBool query, boolean count)
        {
                if (this.requestType.equals("search")) {
                        // Passes start 0 and limit 999999 as the "return everything" values.
                        this.setQuery(0,999999,query,count);
                        this.filterSet = true;
                } else {
                        throw new IllegalArgumentException("The setQuery method should only be used for search requests.");
                }
        }
 
        /** Sets the filter and the start position and the number of records returned to maximum values 
         * (start=0, number=999999).
         * @param query single comparison object that is one filter of a search request
         * @param count if false then a count element with "false" is written to the request, else
         * "true" is written
         * @throws IllegalArgumentException if this method is called to set the filter for a capabilities
         * or scan request
         * @see Comp */
        public void setQuery(Comp query, boolean count)
        {
                if (this.requestType.equals("search")) {
                        this.setQuery(0,999999,query,count);
                        this.filterSet = true;
                } else {
                        throw new IllegalArgumentException("The setQuery method should only be used for search requests.");
                }
        }

        /** Sets the filter of a scan request.
         * @throws IllegalArgumentException if this method is called to set the filter for a search
         * or capabilities request */
        public void setScanFilter(String schemaConcept)
        {
                // Each call adds one more scan element under the root.
                if (this.requestType.equals("scan")) {
                        Element scanElement = new Element("scan", this.protocolNs);        
			Element requestFormatElem = new Element("requestFormat", this.protocolNs);
			requestFormatElem.addContent(StaticStuff.getParam("requestFormatURI"));
			scanElement.addContent(requestFormatElem);
                        Element oneSchemaConceptElem = new Element("concept", this.protocolNs);
                        oneSchemaConceptElem.addContent(schemaConcept);
                        scanElement.addContent(oneSchemaConceptElem);
                        this.root.addContent(scanElement);
                        this.filterSet = true;
                } else {
                        throw new IllegalArgumentException("The setScanFilter method should only be used for scan requests.");
                }
        }

        /**
         * Builds the search element in this child order: requestFormat, responseFormat carrying
         * the start and limit attributes, filter, count.
         */
        private void composeQuery(int first, int limit, Element theQuery, boolean count)
        {
                Element searchElem = new Element("search", this.protocolNs);        
		Element requestFormatElem = new Element("requestFormat", this.protocolNs);
		requestFormatElem.addContent(StaticStuff.getParam("requestFormatURI"));
                Element responseFormatElem = new Element("responseFormat", this.protocolNs);
                responseFormatElem.setAttribute("start", Integer.toString(first));
                responseFormatElem.setAttribute("limit", Integer.toString(limit));
		responseFormatElem.addContent(StaticStuff.getParam("responseFormatURI"));
                searchElem.addContent(requestFormatElem);
                searchElem.addContent(responseFormatElem);
                Element filterElem = new Element("filter", this.protocolNs);
                filterElem.addContent(theQuery);
                searchElem.addContent(filterElem);
		Element countElem = new Element("count", this.protocolNs);
		if (count)
			countElem.addContent("true");
		else
			countElem.addContent("false");
		searchElem.addContent(countElem);
                this.root.addContent(searchElem);
        }

        /** Returns the XML request document (as document is a JDOM class, only the root element
         * with all its subtrees are returned). Prints a message if the request is not complete.
         * @return the XML request document */
        public Document getProtocolRequestDoc()
        {
		// The root is attached to a Document on the first call, which later calls return; an
		// incomplete request only prints a warning and the document is still returned.
		Document doc = this.root.isRootElement() ? this.root.getDocument() : new Document(this.root);
                try {
                        if (!this.requestComplete()) {
                                throw new ProtocolException();
                        }
                } catch (ProtocolException pe) {
                        System.out.println("A filter needs to be set for request type '"+this.requestType+"' requests.");
                        pe.printStackTrace();
                }
                return doc;
        }

        /** Returns a string formatted in XML of this request document. Prints a message if the
         * request is not complete.
         * @return an XML representation of the search request */
        public String getProtocolRequestString()
        {
		XMLOutputter outputter = new XMLOutputter();
                try {
                        if (!this.requestComplete()) {
                                throw new ProtocolException();
                        }
                } catch (ProtocolException pe) {
                        System.out.println("A filter needs to be set for request type '"+this.requestType+"' requests.");
                        pe.printStackTrace();
                }
		// Returned even when incomplete; the check above only prints a warning.
		return outputter.outputString(this.root);
        }

        private Element createQuery(QBool booleanQuery)
        {
		Element query;
                String op = booleanQuery.getOp();

                // 'nand' and 'nor' become andNot and orNot; 'not' has a single operand and skips
                // the second child.
                if (op.equals("or"))
			query = new Element("or", this.protocolNs);
		else if (op.equals("and")) 
			query = new Element("and", this.protocolNs);
		else if (op.equals("not")) 
			query = new Element("not", this.protocolNs);
		else if (op.equals("nand")) 
			query = new Element("andNot", this.protocolNs);
		else if (op.equals("nor")) 
			query = new Element("orNot", this.protocolNs);
		else
                	throw new IllegalArgumentException(booleanQuery+" is not a valid operator. Use one of the following: 'or', 'and', 'not'");

		Element firstElem;
		// Operands are turned into elements recursively; anything that is not a QBool is cast to
		// Comp.
		if (booleanQuery.isQBool(1)) {
			firstElem = createQuery((QBool)booleanQuery.getFirst());
                } else {
			firstElem = createQuery((Comp)booleanQuery.getFirst());
		}
		query.addContent(firstElem);
		if (!op.equals("not")) {
			Element secondElem;
			if (booleanQuery.isQBool(2)) {
				secondElem = createQuery((QBool)booleanQuery.getSecond());
			} else {
				secondElem = createQuery((Comp)booleanQuery.getSecond());
			}
			query.addContent(secondElem);
		}
                return query;
        }

        private Element createQuery(Comp comparison)
        {
 		Element query;
               String op = comparison.getOp();
                
                if (op.equals("eq")) 
			query = new Element("equals", this.protocolNs);
		else if (op.equals("lt")) 
			query = new Element("lessThan", this.protocolNs);
		else if (op.equals("gt")) 
			query = new Element("greaterThan", this.protocolNs);
		else if (op.equals("like")) 
			query = new Element("like", this.protocolNs);
		else if (op.equals("neq")) 
			query = new Element("notEquals", this.protocolNs);
		else if (op.equals("lteq")) 
			query = new Element("lessThanOrEquals", this.protocolNs);
		else if (op.equals("gteq")) 
			query = new Element("greaterThanOrEquals", this.protocolNs);
                else if (op.equals("in"))
			query = new Element("in", this.protocolNs);
                else if (op.equals("isNull"))
			query = new Element("isNull", this.protocolNs);
                else if (op.equals("isNotNull"))
			query = new Element("isNotNull", this.protocolNs);
		else
                        throw new IllegalArgumentException(comparison+" is not a valid operator. Use one of the following: 'eq', 'lt', 'gt', 'like', or 'in'");
                
                // For 'in' the value must be a List of Strings; any other item type fails at the
                // cast. An empty list gives an element with no value children.
                if (op.equals("in")) {
                    query.setAttribute("path", comparison.getElem());
                    List valList = (List)comparison.getValue();
                    Iterator i = valList.iterator();
                    while (i.hasNext()) {
                        String value = (String)i.next();
			Element valueElem = new Element("value", this.protocolNs);
                        valueElem.addContent(value);
                        query.addContent(valueElem);
                    }
                } else if (op.equals("isNull") || op.equals("isNotNull")) {
                    query.setAttribute("path", comparison.getElem());
                } else {
			query.setAttribute("path", comparison.getElem());
			// For the comparison operators the value is the element text, so the cast needs a
			// String value.
			query.addContent((String)comparison.getValue());
                }
                return query;
        }
        
        /** Determines whether this instance has all parameters that are 
         * needed for its request type.
         * @return true if all parameters are set, else false */
        public boolean requestComplete()
        {
                boolean result = false;

                // Capabilities is always complete; scan and search need a filter to have been set.
                result = result || (this.requestType.equals("capabilities"));
                result = result || (this.requestType.equals("scan") && this.filterSet);
                result = result || (this.requestType.equals("search") && this.filterSet);

                return result;
        }
}
