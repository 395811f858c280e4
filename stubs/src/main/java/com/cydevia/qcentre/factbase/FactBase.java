// Stand-in for the host's fact base implementation: elements kept in memory, found by id.
package com.cydevia.qcentre.factbase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FactBase implements IFactBase {

    private final String id;
    private final String artifactId;
    private final String tag;
    private final String provider;
    private final List<BaseElement> roots = new ArrayList<>();
    private Date lastModificationTime;

    public FactBase(String id, String artifactId, String tag, String provider) {
        this.id = id;
        this.artifactId = artifactId;
        this.tag = tag;
        this.provider = provider;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getTag() {
        return tag;
    }

    /** The provider that computed the facts; renderers are registered for it as "@" + provider. */
    public String getProvider() {
        return provider;
    }

    public Date getLastModificationTime() {
        return lastModificationTime;
    }

    @Override
    public void setLastModificationTime(Date time) {
        this.lastModificationTime = time;
    }

    public List<BaseElement> getRootElements() {
        return roots;
    }

    public void addRootElement(BaseElement element) {
        roots.add(element);
    }

    @Override
    public IBaseElement findElement(String elementId) {
        for (BaseElement root : roots) {
            IBaseElement found = root.find(elementId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public IBaseElement[] find(String path) {
        List<IBaseElement> level = new java.util.ArrayList<IBaseElement>(roots);
        boolean first = true;
        for (String id : path.split("/")) {
            if (id.isEmpty()) {
                continue;
            }
            List<IBaseElement> next = new java.util.ArrayList<IBaseElement>();
            for (IBaseElement element : level) {
                if (first) {
                    if (id.equals("*") || id.equals(element.getId())) {
                        next.add(element);
                    }
                } else {
                    for (IBaseElement child : element.getChildren()) {
                        if (id.equals("*") || id.equals(child.getId())) {
                            next.add(child);
                        }
                    }
                }
            }
            level = next;
            first = false;
        }
        return first ? new IBaseElement[0] : level.toArray(new IBaseElement[level.size()]);
    }
}
