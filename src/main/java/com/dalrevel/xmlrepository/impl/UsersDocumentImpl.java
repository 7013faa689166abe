/*
 * An XML document type.
 * Localname: users
 * Namespace: http://dalrevel.com/xmlrepository
 * Java type: com.dalrevel.xmlrepository.UsersDocument
 *
 * Automatically generated - do not modify.
 */
package com.dalrevel.xmlrepository.impl;
/**
 * A document containing one users(@http://dalrevel.com/xmlrepository) element.
 *
 * This is a complex type.
 */
public class UsersDocumentImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlrepository.UsersDocument
{
    private static final long serialVersionUID = 1L;
    
    public UsersDocumentImpl(org.apache.xmlbeans.SchemaType sType)
    {
        super(sType);
    }
    
    private static final javax.xml.namespace.QName USERS$0 = 
        new javax.xml.namespace.QName("http://dalrevel.com/xmlrepository", "users");
    
    
    /**
     * Gets the "users" element
     */
    public com.dalrevel.xmlrepository.UsersDocument.Users getUsers()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlrepository.UsersDocument.Users target = null;
            target = (com.dalrevel.xmlrepository.UsersDocument.Users)get_store().find_element_user(USERS$0, 0);
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "users" element
     */
    public void setUsers(com.dalrevel.xmlrepository.UsersDocument.Users users)
    {
        generatedSetterHelperImpl(users, USERS$0, 0, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_SINGLETON);
    }
    
    /**
     * Appends and returns a new empty "users" element
     */
    public com.dalrevel.xmlrepository.UsersDocument.Users addNewUsers()
    {
        synchronized (monitor())
        {
            check_orphaned();
            com.dalrevel.xmlrepository.UsersDocument.Users target = null;
            target = (com.dalrevel.xmlrepository.UsersDocument.Users)get_store().add_element_user(USERS$0);
            return target;
        }
    }
    /**
     * An XML users(@http://dalrevel.com/xmlrepository).
     *
     * This is a complex type.
     */
    public static class UsersImpl extends org.apache.xmlbeans.impl.values.XmlComplexContentImpl implements com.dalrevel.xmlrepository.UsersDocument.Users
    {
        private static final long serialVersionUID = 1L;
        
        public UsersImpl(org.apache.xmlbeans.SchemaType sType)
        {
            super(sType);
        }
        
        private static final javax.xml.namespace.QName USER$0 = 
            new javax.xml.namespace.QName("http://dalrevel.com/xmlrepository", "user");
        
        
        /**
         * Gets a List of "user" elements
         */
        public java.util.List<com.dalrevel.xmlrepository.User> getUserList()
        {
            final class UserList extends java.util.AbstractList<com.dalrevel.xmlrepository.User>
            {
                @Override
                public com.dalrevel.xmlrepository.User get(int i)
                    { return UsersImpl.this.getUserArray(i); }
                
                @Override
                public com.dalrevel.xmlrepository.User set(int i, com.dalrevel.xmlrepository.User o)
                {
                    com.dalrevel.xmlrepository.User old = UsersImpl.this.getUserArray(i);
                    UsersImpl.this.setUserArray(i, o);
                    return old;
                }
                
                @Override
                public void add(int i, com.dalrevel.xmlrepository.User o)
                    { UsersImpl.this.insertNewUser(i).set(o); }
                
                @Override
                public com.dalrevel.xmlrepository.User remove(int i)
                {
                    com.dalrevel.xmlrepository.User old = UsersImpl.this.getUserArray(i);
                    UsersImpl.this.removeUser(i);
                    return old;
                }
                
                @Override
                public int size()
                    { return UsersImpl.this.sizeOfUserArray(); }
                
            }
            
            synchronized (monitor())
            {
                check_orphaned();
                return new UserList();
            }
        }
        
        /**
         * Gets array of all "user" elements
         * @deprecated
         */
        @Deprecated
        public com.dalrevel.xmlrepository.User[] getUserArray()
        {
            synchronized (monitor())
            {
                check_orphaned();
                java.util.List<com.dalrevel.xmlrepository.User> targetList = new java.util.ArrayList<com.dalrevel.xmlrepository.User>();
                get_store().find_all_element_users(USER$0, targetList);
                com.dalrevel.xmlrepository.User[] result = new com.dalrevel.xmlrepository.User[targetList.size()];
                targetList.toArray(result);
                return result;
            }
        }
        
        /**
         * Gets ith "user" element
         */
        public com.dalrevel.xmlrepository.User getUserArray(int i)
        {
            synchronized (monitor())
            {
                check_orphaned();
                com.dalrevel.xmlrepository.User target = null;
                target = (com.dalrevel.xmlrepository.User)get_store().find_element_user(USER$0, i);
                if (target == null)
                {
                    throw new IndexOutOfBoundsException();
                }
                return target;
            }
        }
        
        /**
         * Returns number of "user" element
         */
        public int sizeOfUserArray()
        {
            synchronized (monitor())
            {
                check_orphaned();
                return get_store().count_elements(USER$0);
            }
        }
        
        /**
         * Sets array of all "user" element  WARNING: This method is not atomicaly synchronized.
         */
        public void setUserArray(com.dalrevel.xmlrepository.User[] userArray)
        {
            check_orphaned();
            arraySetterHelper(userArray, USER$0);
        }
        
        /**
         * Sets ith "user" element
         */
        public void setUserArray(int i, com.dalrevel.xmlrepository.User user)
        {
            generatedSetterHelperImpl(user, USER$0, i, org.apache.xmlbeans.impl.values.XmlObjectBase.KIND_SETTERHELPER_ARRAYITEM);
        }
        
        /**
         * Inserts and returns a new empty value (as xml) as the ith "user" element
         */
        public com.dalrevel.xmlrepository.User insertNewUser(int i)
        {
            synchronized (monitor())
            {
                check_orphaned();
                com.dalrevel.xmlrepository.User target = null;
                target = (com.dalrevel.xmlrepository.User)get_store().insert_element_user(USER$0, i);
                return target;
            }
        }
        
        /**
         * Appends and returns a new empty value (as xml) as the last "user" element
         */
        public com.dalrevel.xmlrepository.User addNewUser()
        {
            synchronized (monitor())
            {
                check_orphaned();
                com.dalrevel.xmlrepository.User target = null;
                target = (com.dalrevel.xmlrepository.User)get_store().add_element_user(USER$0);
                return target;
            }
        }
        
        /**
         * Removes the ith "user" element
         */
        public void removeUser(int i)
        {
            synchronized (monitor())
            {
                check_orphaned();
                get_store().remove_element(USER$0, i);
            }
        }
    }
}
