/*
 * Splits an address of the form node@domain/resource into three immutable parts and rebuilds
 * string forms from them. Only the domain is required, while node and resource may be absent.
 * Instances cross Android process boundaries through a Parcel, with node, domain and resource
 * written and read back in that order. Equality, hashing and ordering are all derived from the
 * same three fields.
 */
package tv.altetra.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class JID implements Comparable<JID>, Parcelable, Serializable {
    private static final long serialVersionUID = -427751380753911584L;

    /**
     * Rebuilds each JID through the Parcel constructor, which must read the strings in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public JID createFromParcel(Parcel in) {
            return new JID(in);
        }

        public JID[] newArray(int size) {
            return new JID[size];
        }
    };

    private final String node;
    private final String domain;
    private final String resource;

    public JID(String jid) {
        // Passing null gives three null parts, so the domain check in the three-argument
        // constructor throws NullPointerException.
        this(getParts(jid));
    }

    private JID(String[] parts) {
        this(parts[0], parts[1], parts[2]);
    }
    
    /**
     * Node and resource may be null; the domain alone is checked.
     */
    public JID(String node, String domain, String resource) {
        // Validate the input.
        if (domain == null) {
            throw new NullPointerException("Domain cannot be null");
        }

        this.node = node;
        this.domain = domain;
        this.resource = resource;
    }

    /**
     * Reads node, domain and resource in writeToParcel's order, without the domain check.
     */
    public JID(Parcel source) {
        this.node = source.readString();
        this.domain = source.readString();
        this.resource = source.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(node);
        dest.writeString(domain);
        dest.writeString(resource);
    }

    static String[] getParts(String jid){
        String [] parts = new String[3];
        if (jid != null) {
            // Extract the node.
            String node = null;
            // Only the first '@' and the first '/' in the string are used.
            int atIndex = jid.indexOf("@");
            int slashIndex = jid.indexOf("/");
            // A node needs at least one character before '@', so "@host" leaves the node null.
            if (atIndex > 0) {
               node = jid.substring(0, atIndex);
            }
            else if(atIndex + 1 > jid.length()) {
            	throw new IllegalArgumentException("JID with empty domain not valid");
            }

            // Extract the domain.
            String domain;
            // With no '@', the domain runs up to the first slash, so "host/phone" gives domain
            // "host", or it is the whole string.
            if(atIndex < 0) {
            	if(slashIndex > 0)
            		domain = jid.substring(0, slashIndex);
            	else
            		domain = jid;
            }
            else if(slashIndex > 0) {
            	// For "user@host/res", atIndex is 4 and slashIndex is 9, giving node "user",
            	// domain "host" and resource "res".
            	domain = jid.substring(atIndex + 1, slashIndex);
            }
            else {
            	domain = jid.substring(atIndex + 1);
            }

            // Extract the resource.
            String resource = null;
            // Any slash yields a resource, even an empty one: "host/" gives resource "".
            if ((slashIndex + 1) <= jid.length() && slashIndex >= 0) {
                resource = jid.substring(slashIndex + 1);
            }
            
            parts[0] = node;
            parts[1] = domain;
            parts[2] = resource;
        }
        // For a null input all three slots stay null.
        return parts;
    }

    public String getNode() {
        return node;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    /**
     * Always puts '@' between node and domain and leaves out any resource.
     */
    public String toBareJID() {
        return node + "@" + domain;
    }

    public String toFullJID(){
        // A full form needs a resource; otherwise it is the same text as toString.
        if (resource == null) {
            throw new IllegalStateException(
                    "This JID was instantiated without a resource identifier. " +
                    "A full JID representation is not available for: " + toString());
        }

        StringBuilder sb = new StringBuilder();
        
        if (node != null) {
            sb.append(node).append('@');
        }

        sb.append(domain);

        if (resource != null) {
            sb.append('/').append(resource);
        }

        return sb.toString();        
    }
    
    @Override
    public String toString() {
        // Writes node@domain/resource, dropping "@" or "/" whenever the node or the resource is
        // null.
        StringBuilder sb = new StringBuilder();
        
        if (node != null) {
            sb.append(node).append('@');
        }

        sb.append(domain);

        if (resource != null) {
            sb.append('/').append(resource);
        }

        return sb.toString();        
    }

    @Override
    public int hashCode() {
        // Equal JIDs produce the same toString text, so their hashes match.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof JID) {
            if (this == object) {
                result = true;
            }
            else {
                JID jid = (JID)object;
                // Node and resource are compared null-safely, while the domain is compared
                // directly.
                if(((this.node == null)?(jid.node == null):this.node.equals(jid.node))
                  && this.domain.equals(jid.domain)
                  && ((this.resource == null)?(jid.resource == null):this.resource.equals(jid.resource))) {
                    result = true;
                }
            }
        }
        return result;
    }

    public int compareTo(JID jid) {
        // Orders by domain, then node, then resource, with a null part treated as "". For example,
        // "a@x" sorts after "x" because node "a" follows "".
        int compare = this.domain.compareTo(jid.domain);
        if (compare == 0) {
            String myNode     = (this.node != null) ? this.node : "";
            String theirNode = (jid.node != null) ? jid.node : "";
            compare = myNode.compareTo(theirNode);
        }
        if (compare == 0) {
            String myResource     = (this.resource != null) ? this.resource : "";
            String theirResource = (jid.resource != null) ? jid.resource : "";
            compare = myResource.compareTo(theirResource);
        }
        return compare;
    }

    public static boolean equals(String jid1, String jid2) {
        // Both strings are parsed first, so a null argument throws from the constructor.
        return new JID(jid1).equals(new JID(jid2));
    }
}
