package com.sap.sbo.odatathinclient.format;

/**
 * Key words for the JSON data format<br/>
 * <br/>
 * 
 * 
 */
public abstract class JsonKeywords {
    
    /**
     * One stateless instance per format is created when the class loads and then shared;
     * getInstance never creates new objects.
     */
    private static JsonKeywords VERBOSE = new VerboseJsonKeyWords();
    private static JsonKeywords LIGHT = new LightJsonKeyWords();
    
    // the following methods return the specific keywords for the verbose and light json format
    
    /**
     * 
     * @return meta data information
     */
    public abstract String getMetaDataStr();
    
    /**
     * 
     * @return link to next partial result
     */
    public abstract String getNextLinkStr();
    
    /**
     * 
     * @return number of results
     */
    public abstract String getCountStr();
    
    /**
     * 
     * @return bind keyword (i.e., for adding object to collection)
     */
    public abstract String getBindStr();
    
    /**
     * 
     * @return result keyword
     */
    public abstract String getResultStr();
    
    /**
     * 
     * @return error keyword
     */
    public abstract String getErrorStr();

    /**
     * 
     * @return error code keyword
     */
    public abstract String getErrorCodeStr();

    /**
     * @return value keyword
     */
    public abstract String getValueStr();

    
    /**
     * returns the key words for the light or verbose json format
     * @param isLight true for light keywords
     * @return light or verbose keywords
     */
    public static JsonKeywords getInstance(boolean isLight) {
        // Any value other than true selects the verbose keywords, so there are only two possible
        // results.
        if (isLight) {
            return LIGHT;
        } else {
            return VERBOSE;
        }
    }
    
    
    /**
     * Keys of the verbose format: a collection sits under "results" and a single value under
     * "value", so the two can be told apart.
     */
    private static class VerboseJsonKeyWords extends JsonKeywords {
        @Override
        public String getMetaDataStr() {
            return "__metadata";
        }
        
        @Override
        public String getNextLinkStr() {
            return "__next";
        }
        
        @Override
        public String getCountStr() {
            return "__count";
        }
        
        
        @Override
        public String getBindStr() {
            return "__deferred";
        }

        @Override
        public String getResultStr() {
            return "results";
        }

        @Override
        public String getValueStr() {
            return "value";
        }
        
        @Override
        public String getErrorStr() {
            return "error";

        }

        @Override
        public String getErrorCodeStr() {
            return "code";
        }

    }
    
    
    
    
    /**
     * Keys of the light format. The result and value keys are both "value", so a reader cannot
     * tell a collection from a single value by its key alone.
     */
    private static class LightJsonKeyWords extends JsonKeywords {
        @Override
        public String getMetaDataStr() {
            return "odata.metadata";
        }
        
        @Override
        public String getNextLinkStr() {
            return "odata.nextLink";
        }
        
        @Override
        public String getCountStr() {
            return "odata.count";
        }

        @Override
        public String getBindStr() {
            return "odata.bind";
        }

        @Override
        public String getResultStr() {
            return "value";
        }
        
        @Override
        public String getValueStr() {
            return "value";
        }
        
        @Override
        public String getErrorStr() {
            return "odata.error";
        }

        @Override
        public String getErrorCodeStr() {
            return "error-code";
        }
    }

    
}
