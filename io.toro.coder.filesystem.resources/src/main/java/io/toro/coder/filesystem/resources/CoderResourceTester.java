/*
 * Answers named boolean properties about workspace resources for Eclipse expression tests. test
 * accepts only IResource receivers, switches on the property string and delegates each case to a
 * CoderResourceUtil predicate or a small combination of them. Non-resource receivers and
 * unrecognised property names both yield false. The args and expectedValue parameters are never
 * read, so the result depends only on the receiver and the property name.
 */
package io.toro.coder.filesystem.resources;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class CoderResourceTester
    extends PropertyTester
{
    /**
     * The string values, not the constant names, are what test matches, so changing a value
     * changes which property name is recognised.
     */
    public static final String IS_CODE_RESOURCE = "isCoderResource";
    public static final String IS_INTEGRATE_PACKAGE = "isIntegratePackage";
    public static final String IS_INTEGRATE_CORE_PACKAGE = "isIntegrateCorePackage";
    public static final String IS_INTEGRATE_PACKAGE_FOLDER = "isIntegratePackageFolder";
    public static final String IS_INTEGRATE_CORE_PACKAGE_FOLDER = "isIntegrateCorePackageFolder";
    public static final String IS_CODE_PACKAGE_FOLDER = "isCoderPackageFolder";
    public static final String IS_GROOVY_PACKAGE_FOLDER = "isGroovyPackageFolder";
    public static final String IS_CODE_FOLDER = "isCoderFolder";
    public static final String IS_CONF_FOLDER = "isConfFolder";
    public static final String IS_RESOURCES_FOLDER = "isResourcesFolder";
    public static final String IS_WEB_FOLDER = "isWebFolder";
    public static final String IS_LIB_FOLDER = "isLibFolder";
    public static final String IS_CONF_FOLDER_CHILD = "isConfFolderChild";
    public static final String IS_RESOURCES_FOLDER_CHILD = "isResourcesFolderChild";
    public static final String IS_WEB_FOLDER_CHILD = "isWebFolderChild";
    public static final String IS_LIB_FOLDER_CHILD = "isLibFolderChild";
    public static final String IS_GROOVY_FOLDER = "isGroovyFolder";
    public static final String IS_CODE_FILE = "isCoderFile";
    public static final String IS_GROOVY_FILE = "isGroovyFile";
    public static final String IS_INTEGRATE_PACKAGE_FILE = "isIntegratePackageFile";
    public static final String IS_INTEGRAE_INSTANCE_PROJECT = "isIntegrateInstanceProject";
    public static final String IS_INTEGRATE_INSTANCE_CONNTECTED = "isIntegrateInstanceConnected";

    @Override
    public boolean test( Object receiver, String property, Object[] args, Object expectedValue )
    {
        if( !(receiver instanceof IResource) )
        {
            return false;
        }

        IResource resource = (IResource)receiver;

        // A String switch throws NullPointerException for a null property, because the receiver
        // check above does not cover it.
        switch( property )
        {
            case IS_CODE_RESOURCE:
                return CoderResourceUtil.isCoderResource( resource );
            case IS_INTEGRATE_PACKAGE:
                return CoderResourceUtil.isIntegratePackage( resource );
            case IS_INTEGRATE_CORE_PACKAGE:
                return CoderResourceUtil.isIntegrateCorePackage( resource );
            case IS_INTEGRATE_PACKAGE_FOLDER:
                return CoderResourceUtil.isPackageFolder( resource );
            case IS_CODE_PACKAGE_FOLDER:
                return CoderResourceUtil.isCodePackageFolder( resource );
            case IS_INTEGRATE_CORE_PACKAGE_FOLDER:
                return CoderResourceUtil.isIntegrateCorePackageFolder( resource );
            case IS_GROOVY_PACKAGE_FOLDER:
                return CoderResourceUtil.isGroovyPackageFolder( resource );
            case IS_CODE_FOLDER:
                // A code folder is a coder resource named exactly "code" (case-sensitive) whose
                // parent is an integrate package; && stops at the first false check.
                return CoderResourceUtil.isCoderResource( resource ) &&
                    CoderResourceUtil.isIntegratePackage( resource.getParent() ) &&
                    resource.getName().equals( "code" );
            case IS_CONF_FOLDER:
                return CoderResourceUtil.isConfFolder( resource );
            case IS_RESOURCES_FOLDER:
                return CoderResourceUtil.isResourcesFolder( resource );
            case IS_WEB_FOLDER:
                return CoderResourceUtil.isWebFolder( resource );
            case IS_LIB_FOLDER:
                return CoderResourceUtil.isLibFolder( resource );
            case IS_CONF_FOLDER_CHILD:
                // The child checks test the resource's full workspace path instead of the
                // resource, so they can hold for anything at or under the matching folder path,
                // depending on those path predicates.
                return CoderResourceUtil.isConfFolderPath( resource.getFullPath() );
            case IS_RESOURCES_FOLDER_CHILD:
                return CoderResourceUtil.isResourcesFolderPath( resource.getFullPath() );
            case IS_WEB_FOLDER_CHILD:
                return CoderResourceUtil.isWebFolderPath( resource.getFullPath() );
            case IS_LIB_FOLDER_CHILD:
                return CoderResourceUtil.isLibFolderPath( resource.getFullPath() );
            // Uses the same three conditions as IS_CODE_FOLDER, so both properties return the same
            // answer for any resource.
            case IS_GROOVY_FOLDER:
                return CoderResourceUtil.isCoderResource( resource ) &&
                    CoderResourceUtil.isIntegratePackage( resource.getParent() ) &&
                    resource.getName().equals( "code" );
            case IS_CODE_FILE:
                return CoderResourceUtil.isCodeFile( resource );
            case IS_GROOVY_FILE:
                return CoderResourceUtil.isGroovyFile( resource );
            case IS_INTEGRATE_PACKAGE_FILE:
                return CoderResourceUtil.isIntegratePackageFile( resource );
            case IS_INTEGRAE_INSTANCE_PROJECT:
                return CoderResourceUtil.isIntegrateInstanceProject( resource );
            case IS_INTEGRATE_INSTANCE_CONNTECTED:
                // Because && short-circuits, the cast to IProject runs only after
                // isIntegrateInstanceProject returns true; the project must then also be open.
                return CoderResourceUtil.isIntegrateInstanceProject( resource ) && ((IProject)resource).isOpen();
        }

        // Reached for any property string that no case matches.
        return false;
    }
}
