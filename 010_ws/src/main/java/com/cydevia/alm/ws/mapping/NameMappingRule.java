package com.cydevia.alm.ws.mapping;

/**
 * Field name mapping.
 * 
 *
 */
public interface NameMappingRule {
    
    /**
     * Identity rule: a field keeps its name, so the forward and reverse name maps hold the same
     * key and value.
     */
    NameMappingRule EMPTY = new NameMappingRule() {
        public String mapName(String originalName) {
            return originalName;
        }};
        
    /**
     * Map a name into another one.
     * @param originalName
     * @return
     */
    String mapName(String originalName);
}
