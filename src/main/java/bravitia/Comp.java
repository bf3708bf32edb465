package bravitia;

import java.util.List;

/** The Comp class shall be used to create comparison objects for the ProtocolQuery class. A comparison
 * object consists of an operator, a concept or property element to which the comparison must be applied,
 * and a value to which the said element should be tested. Comparison objects can then be inserted into
 * binary boolean queries (QBool objects). */
public class Comp
{
		/**
		 * Holds one of the operator strings accepted by the constructors;
		 * ProtocolQuery.createQuery maps each to an element name and rejects anything else.
		 */
		private String op;
		private String elem;
		/**
		 * A List for 'in', a String for the comparison operators, and null for 'isNull' and
		 * 'isNotNull'; createQuery casts by operator, so the type must match the op.
		 */
		private Object value;

        /** Creates a new comparison between a property element and a list of values.
         * @param op the operator to be applied. Must be 'in' here!
         * @param elem the property element to be applied.
         * @param value a list of values that should be compared the element elem. */
        public Comp(String op, String elem, List value, boolean typeChecking)
        {
                // Only 'in' is accepted with a list; the value list is kept as given, so later
                // changes by the caller show up in the query.
                if (op.equals("in")) {
                    if (typeChecking) {
                        // Type checking looks up the element's concept type and rejects operators
                        // that cannot apply to it; it runs before any field is set, so a rejected
                        // Comp is never half built.
                        String type = StaticStuff.getQueryConceptType(elem);
                        if (!StaticStuff.matchOpType(op, type))
                            throw new IllegalArgumentException(op+" does not support "+type+" values.");
                    }
                    this.op = op;
                    this.elem = elem;
                    this.value = value;
                } else {
                    throw new IllegalArgumentException(op+" is not a valid operator for lists. Use 'in'.");
                }
        }

        /** Creates a new comparison between an element and a value.
         * @param op the operator to be applied. If the argument value op is not equal one of 'eq',
         * 'neq', 'lt', 'lteq', 'gt', 'gteq', or 'like' then an IllegalArgumentException is thrown.
         * @param elem the name of the element to which op shall be applied.
         * @param value the value which should be compared to elem */
        public Comp(String op, String elem, String value, boolean typeChecking)
        {
                if (op.equals("eq") || op.equals("neq") || op.equals("lt") || op.equals("lteq") ||
                    op.equals("gt") || op.equals("gteq") || op.equals("like") ) {
                    if (typeChecking) {
                        String type = StaticStuff.getQueryConceptType(elem);
                        if (!StaticStuff.matchOpType(op, type))
                            throw new IllegalArgumentException(op+" does not support "+type+" values.");
                    }
                    this.op = op;
                    this.elem = elem;
                    this.value = value;
                } else {
                    throw new IllegalArgumentException(op+" is not a valid operator. Use 'lt', 'lteq', 'gt', 'gteq', 'eq', 'neq', or 'like'.");
                }
        }

        /** Creates a new comparison between an element and a value.
         * @param op the operator to be applied. If the argument value op is not equal one of 'isNull',
         * or 'isNotNull' then an IllegalArgumentException is thrown.
         * @param elem the name of the element to which op shall be applied. */
        public Comp(String op, String elem)
        {
                // No value is stored for null tests; the query element gets only a path attribute.
                if (op.equals("isNull") || op.equals("isNotNull")) {
                    this.op = op;
                    this.elem = elem;
                    this.value = null;
                } else {
                    throw new IllegalArgumentException(op+" is not a valid operator. Use 'isNull' or 'isNotNull' instead.");
                }
        }

        public String getOp()
        {
                return op;
        }

        public String getElem()
        {
                return elem;
        }

        public Object getValue()
        {
                return value;
        }
}
