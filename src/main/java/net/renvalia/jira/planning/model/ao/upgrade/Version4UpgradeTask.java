/*
 * Upgrades the Active Objects model to version 4 by migrating the filter and resource tables. Each
 * filter with mapped resource id zero is then linked to the resource row whose RESOURCE_ID column
 * equals the filter's resource id.
 */
package net.renvalia.jira.planning.model.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.Query;
import net.renvalia.jira.planning.model.ao.Filter;
import net.renvalia.jira.planning.model.ao.Resource;

public class Version4UpgradeTask implements ActiveObjectsUpgradeTask {
    
    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("4");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        ao.migrate(Filter.class, Resource.class);
        for(Filter filter : ao.find(Filter.class)) {
            // Zero marks an unlinked filter; filters holding a non-zero id are skipped.
            if(filter.getMappedResourceId()==0) {
                Query query = Query.select().where("RESOURCE_ID = ?", filter.getResourceId());
                Resource[] foundResources = ao.find(Resource.class, query);
                if(foundResources!=null && foundResources.length>0) {
                    // With several matching rows, the first returned row's primary key is used.
                    filter.setMappedResourceId(foundResources[0].getID());
                }
                // The filter is saved even without a match and keeps its zero id.
                filter.save();
            }
        }
    }
}
