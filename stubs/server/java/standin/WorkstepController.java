// Part of the stand-in server (see StandInServer): the signing server's workstep controller. It
// keeps uploaded documents and worksteps in memory and answers each operation with the escaped
// workstepControllerResult XML the client parses (baseResult ok with okInfo, or failed with
// errorInfo/error and errorMsg). Each action changes the workstep, is recorded in its
// modifications with the request's transaction data, and can be undone.
//
// okInfo of the calls whose answer no parser in the tree fixes:
//   GetWorkstepDocumentImages_v2: <DocumentImages><PageImage><PageNumber>1</PageNumber>
//     <DocumentId>file id for GetFileWithId_v2</DocumentId><Dpi>96</Dpi><Width>px</Width>
//     <Height>px</Height></PageImage>...</DocumentImages>; the pages are rendered at the Dpi
//     (default 96) and on the BackgroundColor (#RRGGBB, default white) found anywhere in the
//     ImageConvertConfiguration sent as pdf2ImageConfig.
//   GetDocumentContent_v2, GetFlattenedDocumentContent_v2: <FileContainer> with the PDF.
//   RetrieveWorkstepModifications_v2: <WorkstepModifications>.
// Worksteps live until their expiry (expirationDateTimeInUtc, or WorkstepTimeToLiveInMinutes
// from creation, in the configuration); after it they are refused as WorkstepExpired.
// A workstep configuration (CreateAdhocWorkstep_v2, CreateWorkstepAdobe_v1, or the XML file
// beside a PDF given to the server) may hold, anywhere: WorkstepLabel, expirationDateTimeInUtc,
// WorkstepTimeToLiveInMinutes, pdfForms (values and isReadonly preset on the PDF's form fields),
// signatureTemplate/sig (as Sig writes them, points from the lower left corner, 1-based pages),
// Policy/GeneralPolicies, Policy/WorkstepTasks/Task, ReadingTaskInfo and FinishAction. The PDF's
// own form fields and signature fields are added; without configured tasks there is one task per
// signature field, form group (the fields of a page) and reading task. Text annotation pages
// (pageNumber) are 1-based.
package standin;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.w3c.dom.Element;

public class WorkstepController implements StandInServer.Service
{
    static final String[] GENERAL_POLICIES = {"AllowSaveDocument", "AllowEmailDocument", "AllowPrintDocument", "AllowRejectWorkstep",
        "AllowUndoLastAction", "AllowFinishWorkstep"};

    /** A request the server turns down: answered as baseResult failed with this error. */
    static final class Refusal extends Exception
    {
        final String error;

        Refusal(String error, String message)
        {
            super(message);
            this.error = error;
        }
    }

    static final class SigField
    {
        String id;
        int page;
        float x, y, width, height;
        boolean completed;
        final Map<String, String> params = new LinkedHashMap<String, String>();

        SigField copy()
        {
            SigField copy = new SigField();
            copy.id = id;
            copy.page = page;
            copy.x = x;
            copy.y = y;
            copy.width = width;
            copy.height = height;
            copy.completed = completed;
            copy.params.putAll(params);
            return copy;
        }
    }

    /** The part of a workstep that actions change, kept whole before each action for UndoLastAction. */
    static final class State
    {
        byte[] pdf;
        List<SigField> sigs = new ArrayList<SigField>();
        /** Ids of filled form groups, confirmed reading tasks, and attachment and append tasks done. */
        Set<String> done = new LinkedHashSet<String>();
        /** filename, docID, id of each attachment. */
        List<String[]> attachments = new ArrayList<String[]>();
        /** Type, ClientId, UserId, TransactionId, ReferenceId, AppendingStartPage (or null). */
        List<String[]> modifications = new ArrayList<String[]>();
        boolean finished;
        boolean rejected;
        String rejectMessage;

        State copy()
        {
            State copy = new State();
            copy.pdf = pdf;
            for (SigField sig : sigs)
            {
                copy.sigs.add(sig.copy());
            }
            copy.done.addAll(done);
            copy.attachments.addAll(attachments);
            copy.modifications.addAll(modifications);
            copy.finished = finished;
            copy.rejected = rejected;
            copy.rejectMessage = rejectMessage;
            return copy;
        }
    }

    static final class Workstep
    {
        String id;
        String label;
        String documentName;
        String expiration;
        Element generalPolicies;
        Element tasks;
        Element readingTaskInfo;
        Element finishAction;
        Element originalConfiguration;
        State state = new State();
        final Deque<State> history = new ArrayDeque<State>();
    }

    /** An uploaded or handed-out file; size is the announced size while an upload is running. */
    static final class StoredFile
    {
        String name;
        byte[] bytes = new byte[0];
        long size;
        long expires = Long.MAX_VALUE;
    }

    /** A page image, rendered from the workstep's current document when it is fetched. */
    static final class PageImage
    {
        Workstep workstep;
        int page;
        float dpi;
        Color background;
    }

    interface Action
    {
        /** Changes the workstep's state and fills in the modification's ReferenceId and AppendingStartPage. */
        void run(String[] modification) throws Exception;
    }

    private final Map<String, Workstep> worksteps = new LinkedHashMap<String, Workstep>();
    private final Map<String, Object> files = new HashMap<String, Object>();

    @Override
    public boolean answer(StandInServer.Request request, Element result) throws Exception
    {
        Element answer = Xml.root("workstepControllerResult");
        Element base = Xml.add(answer, "baseResult", "ok");
        Element okInfo = Xml.add(answer, "okInfo");
        String[] transaction = transaction(request.param("transactionInformation"));
        try
        {
            if (!call(request, okInfo, transaction))
            {
                return false;
            }
        }
        catch (Refusal refusal)
        {
            base.setTextContent("failed");
            answer.removeChild(okInfo);
            Element errorInfo = Xml.add(answer, "errorInfo");
            Xml.add(errorInfo, "error", refusal.error);
            Xml.add(errorInfo, "errorMsg", refusal.getMessage());
        }
        result.setTextContent(Xml.toString(answer));
        return true;
    }

    private boolean call(StandInServer.Request request, Element okInfo, String[] transaction) throws Exception
    {
        Workstep workstep;
        StoredFile file;
        switch (request.method)
        {
            case "StartDocumentUpload_v2":
                file = new StoredFile();
                file.name = request.param("fileName");
                try
                {
                    file.size = Long.parseLong(request.param("documentSize"));
                }
                catch (NumberFormatException | NullPointerException e)
                {
                    throw new Refusal("InvalidDocumentSize", "The document size is no number");
                }
                expire(file, request.param("timeToLive"));
                Xml.add(okInfo, "DocumentId", store(file));
                return true;
            case "UploadDocumentChunk_v3":
                file = storedFile(request.param("fileId"), false);
                long offset = Long.parseLong(request.param("offset"));
                byte[] chunk = Base64.getMimeDecoder().decode(request.param("chunk"));
                if (offset < 0 || offset > file.bytes.length || offset + chunk.length > file.size)
                {
                    throw new Refusal("InvalidChunk", "The chunk at " + offset + " does not fit the " + file.size + " bytes announced");
                }
                byte[] bytes = Arrays.copyOf(file.bytes, (int) Math.max(file.bytes.length, offset + chunk.length));
                System.arraycopy(chunk, 0, bytes, (int) offset, chunk.length);
                file.bytes = bytes;
                Xml.add(okInfo, "DocumentId", request.param("fileId"));
                Xml.add(okInfo, "UploadedSize", bytes.length);
                return true;
            case "UploadDocument_v2":
                file = new StoredFile();
                file.name = request.param("fileName");
                file.bytes = Base64.getMimeDecoder().decode(request.param("document"));
                file.size = file.bytes.length;
                expire(file, request.param("timeToLive"));
                Xml.add(okInfo, "DocumentId", store(file));
                return true;
            case "IsPasswordRequired_v2":
                file = storedFile(request.param("fileId"), true);
                try
                {
                    Xml.add(okInfo, "IsPasswordRequired", PdfWork.needsPassword(file.bytes) ? "1" : "0");
                }
                catch (java.io.IOException e)
                {
                    throw new Refusal("InvalidDocument", "The document is no PDF: " + e.getMessage());
                }
                return true;
            case "SetPassword_v2":
                file = storedFile(request.param("fileId"), true);
                try
                {
                    file.bytes = PdfWork.decrypt(file.bytes, String.valueOf(request.param("password")));
                    file.size = file.bytes.length;
                }
                catch (java.io.IOException e)
                {
                    throw new Refusal("WrongPassword", "The password does not open the document");
                }
                return true;
            case "CreateAdhocWorkstep_v2":
            case "CreateWorkstepAdobe_v1":
                file = storedFile(request.param("documentId"), true);
                Element configuration = request.xmlParam(request.method.startsWith("CreateAdhoc") ? "createAdhocWorkstepConfiguration" : "workstepConfiguration");
                Xml.add(okInfo, "WorkstepId", createWorkstep(file.name, file.bytes, configuration));
                return true;
            case "GetWorkstepInformation_v2":
                Xml.copy(okInfo, information(workstep(request)));
                return true;
            case "GetOriginalWorkstepConfiguration_v1":
                Xml.copy(okInfo, workstep(request).originalConfiguration);
                return true;
            case "RetrieveWorkstepModifications_v2":
                modifications(okInfo, workstep(request));
                return true;
            case "GetWorkstepDocumentImages_v2":
                pageImages(okInfo, workstep(request), request.xmlParam("pdf2ImageConfig"));
                return true;
            case "GetFileWithId_v2":
            case "GetFileInformation_v2":
            case "GetFileWithIdChunk_v2":
                String fileId = request.param("fileId");
                Object stored = files.get(fileId);
                if (stored == null)
                {
                    throw new Refusal("FileNotFound", "No file with id " + fileId);
                }
                byte[] content = stored instanceof PageImage ? render((PageImage) stored) : storedFile(fileId, true).bytes;
                String name = stored instanceof PageImage
                    ? baseName(((PageImage) stored).workstep.documentName) + "_" + ((PageImage) stored).page + ".png" : ((StoredFile) stored).name;
                if (request.method.equals("GetFileWithId_v2"))
                {
                    fileContainer(okInfo, "FileContainer", fileId, name, content);
                }
                else if (request.method.equals("GetFileInformation_v2"))
                {
                    fileInformation(okInfo, fileId, name, content.length);
                }
                else
                {
                    long start = Long.parseLong(request.param("startIdx"));
                    long length = Long.parseLong(request.param("length"));
                    if (start < 0 || start > content.length || length < 0)
                    {
                        throw new Refusal("InvalidRange", "No bytes from " + start + " in a file of " + content.length);
                    }
                    byte[] part = Arrays.copyOfRange(content, (int) start, (int) Math.min(content.length, start + length));
                    Element container = fileContainer(okInfo, "FileChunkContainer", fileId, name, part);
                    container.insertBefore(container.getOwnerDocument().createElement("ChunkLength"), Xml.child(container, "SourceFileContent"))
                        .setTextContent(String.valueOf(part.length));
                    container.insertBefore(container.getOwnerDocument().createElement("ChunkStartIndex"), Xml.child(container, "ChunkLength"))
                        .setTextContent(String.valueOf(start));
                }
                return true;
            case "GetDocumentContentInformation_v2":
            case "GetFlattenedDocumentInformation_v2":
            case "GetDocumentContent_v2":
            case "GetFlattenedDocumentContent_v2":
                workstep = workstep(request);
                file = new StoredFile();
                file.name = workstep.documentName;
                file.bytes = request.method.contains("Flattened") ? PdfWork.flatten(workstep.state.pdf) : workstep.state.pdf;
                file.size = file.bytes.length;
                if (request.method.endsWith("Information_v2"))
                {
                    fileInformation(okInfo, store(file), file.name, file.size);
                }
                else
                {
                    fileContainer(okInfo, "FileContainer", store(file), file.name, file.bytes);
                }
                return true;
            case "RetrieveDocumentHashForDocumentBinding_v2":
                workstep = workstep(request);
                Element hashConfig = request.xmlParam("hashConfig");
                String algorithm = hashConfig == null ? "" : hashConfig.getTextContent().trim();
                Element hash = Xml.add(okInfo, "DocumentHashInformation");
                Xml.add(hash, "Hash", Base64.getEncoder().encodeToString(digest(algorithm).digest(workstep.state.pdf)));
                Xml.add(hash, "DigestAlgorithm", algorithm);
                Xml.add(hash, "Offset", 0);
                Xml.add(hash, "Count", workstep.state.pdf.length);
                return true;
            case "UpdateLicenseActiveState_v1":
            case "GetLicenseDetailsForUser_v1":
                throw new Refusal("LicenseRefused", "This server grants and changes no licences");
            case "UndoLastAction_v2":
                workstep = open(workstep(request));
                if (workstep.history.isEmpty() || !policy(workstep, "AllowUndoLastAction"))
                {
                    throw new Refusal("UndoNotPossible", "There is no action to undo");
                }
                workstep.state = workstep.history.pop();
                break;
            default:
                workstep = worksteps.get(request.param("workstepId"));
                if (!act(request, workstep, transaction))
                {
                    return false;
                }
        }
        if ("1".equals(transaction[5]))
        {
            Xml.copy(okInfo, information(workstep));
        }
        return true;
    }

    /** The actions: each one is recorded as a modification and can be undone. */
    private boolean act(StandInServer.Request request, Workstep workstep, String[] transaction) throws Exception
    {
        Action action;
        switch (request.method)
        {
            case "SignWorkstepDocument_v2":
                action = modification -> sign(workstep, request.xmlParam("signatureConfig"), modification);
                break;
            case "FillFormsGroup_v2":
                action = modification -> fillForms(workstep, request.xmlParam("formsConfig"), modification);
                break;
            case "AddTypewriterAnnotations_v2":
                action = modification -> annotate(workstep, request.xmlParam("annotationConfig"));
                break;
            case "AddAttachmentToWorkstepDocument_v2":
            case "AppendDocumentToWorkstepDocument_v2":
                action = modification -> addFile(workstep, request, modification);
                break;
            case "ConfirmReading_v2":
                action = modification ->
                {
                    String id = request.param("confirmReadingId");
                    if (!readingTaskIds(workstep).contains(id))
                    {
                        throw new Refusal("ReadingTaskNotFound", "No reading task " + id);
                    }
                    workstep.state.done.add(id);
                    modification[4] = id;
                };
                break;
            case "FinishWorkstep_v2":
                action = modification ->
                {
                    for (Element task : Xml.children(tasks(workstep), "Task"))
                    {
                        if (task.getAttribute("required").equals("1") && task.getAttribute("completed").equals("0"))
                        {
                            throw new Refusal("RequiredTasksOpen", "The required task " + task.getAttribute("id") + " is not done");
                        }
                    }
                    allowed(workstep, "AllowFinishWorkstep");
                    workstep.state.finished = true;
                };
                break;
            case "RejectWorkstep_v2":
                action = modification ->
                {
                    allowed(workstep, "AllowRejectWorkstep");
                    workstep.state.rejected = true;
                    workstep.state.rejectMessage = request.param("rejectMessage");
                };
                break;
            default:
                return false;
        }
        open(known(workstep, request.param("workstepId")));
        State before = workstep.state.copy();
        String[] modification = {request.method.replaceFirst("_v\\d+$", ""), transaction[1], transaction[0], transaction[2], "", null};
        try
        {
            action.run(modification);
        }
        catch (Exception e)
        {
            workstep.state = before;
            throw e;
        }
        workstep.history.push(before);
        workstep.state.modifications.add(modification);
        return true;
    }

    /** Makes a workstep from a PDF and a workstep configuration (or null); returns its id. */
    String createWorkstep(String fileName, byte[] pdf, Element configuration) throws Exception
    {
        int pages;
        try
        {
            if (PdfWork.needsPassword(pdf))
            {
                throw new Refusal("PasswordRequired", "The document needs its password first");
            }
            pages = PdfWork.pageSizes(pdf).size();
        }
        catch (java.io.IOException e)
        {
            throw new Refusal("InvalidDocument", "The document is no PDF: " + e.getMessage());
        }
        Workstep workstep = new Workstep();
        workstep.id = UUID.randomUUID().toString();
        workstep.documentName = fileName == null ? "document.pdf" : fileName;
        workstep.label = Xml.descendant(configuration, "WorkstepLabel") != null
            ? Xml.descendant(configuration, "WorkstepLabel").getTextContent().trim() : baseName(workstep.documentName);
        Element expiration = Xml.descendant(configuration, "expirationDateTimeInUtc");
        Element timeToLive = Xml.descendant(configuration, "WorkstepTimeToLiveInMinutes");
        try
        {
            workstep.expiration = expiration != null ? Instant.parse(expiration.getTextContent().trim()).toString()
                : timeToLive != null && Integer.parseInt(timeToLive.getTextContent().trim()) > 0
                ? Instant.now().plusSeconds(60L * Integer.parseInt(timeToLive.getTextContent().trim())).truncatedTo(ChronoUnit.SECONDS).toString()
                : null;
        }
        catch (RuntimeException e)
        {
            throw new Refusal("InvalidWorkstepConfiguration", "Unreadable expiration or time to live");
        }
        workstep.generalPolicies = Xml.descendant(configuration, "GeneralPolicies");
        workstep.tasks = Xml.descendant(configuration, "WorkstepTasks");
        workstep.readingTaskInfo = Xml.descendant(configuration, "ReadingTaskInfo");
        workstep.finishAction = Xml.descendant(configuration, "FinishAction");
        workstep.state.pdf = pdf;
        for (Element element : Xml.descendants(configuration, "sig"))
        {
            SigField sig = new SigField();
            sig.id = element.getAttribute("id");
            try
            {
                readPosition(sig, element);
            }
            catch (NumberFormatException | NullPointerException e)
            {
                throw new Refusal("InvalidWorkstepConfiguration", "The signature field " + sig.id + " has no valid position");
            }
            if (sig.page < 1 || sig.page > pages || sig.id.isEmpty())
            {
                throw new Refusal("InvalidWorkstepConfiguration", "The signature field " + sig.id + " is not on a page of the document");
            }
            for (Element param : Xml.children(element, "param"))
            {
                if (param.getAttribute("name").equalsIgnoreCase("completed"))
                {
                    sig.completed = param.getTextContent().trim().equals("1");
                }
                else if (!param.getAttribute("name").equalsIgnoreCase("enabled"))
                {
                    sig.params.put(param.getAttribute("name"), param.getTextContent().trim());
                }
            }
            workstep.state.sigs.add(sig);
        }
        try (PDDocument document = PdfWork.load(pdf))
        {
            if (presetForms(document, Xml.descendant(configuration, "pdfForms")))
            {
                workstep.state.pdf = PdfWork.save(document);
            }
            for (PdfWork.Field field : PdfWork.fields(document))
            {
                if (field.kind.equals("signature") && sig(workstep, field.name) == null)
                {
                    SigField sig = new SigField();
                    sig.id = field.name;
                    sig.page = field.page;
                    sig.x = field.rect.getLowerLeftX();
                    sig.y = field.rect.getLowerLeftY();
                    sig.width = field.rect.getWidth();
                    sig.height = field.rect.getHeight();
                    sig.completed = field.field.getValueAsString() != null && !field.field.getValueAsString().isEmpty();
                    workstep.state.sigs.add(sig);
                }
            }
        }
        worksteps.put(workstep.id, workstep);
        // the configuration the workstep starts with, for GetOriginalWorkstepConfiguration_v1
        Element original = Xml.root("workstepConfiguration");
        Xml.add(original, "WorkstepLabel", workstep.label);
        if (timeToLive != null)
        {
            Xml.copy(original, timeToLive);
        }
        Element information = information(workstep);
        for (String name : new String[] {"signatureTemplate", "Policy", "ReadingTaskInfo", "FinishAction"})
        {
            if (Xml.child(information, name) != null)
            {
                Xml.copy(original, Xml.child(information, name));
            }
        }
        Element policy = Xml.child(original, "Policy");
        policy.removeChild(Xml.child(policy, "CurrentPossibleActions"));
        workstep.originalConfiguration = original;
        return workstep.id;
    }

    /**
     * Gives the document's form fields the values and read-only flags a configuration's pdfForms
     * section sets (as the client's template handling writes it); fields the document lacks are
     * passed over. Returns whether anything was set.
     */
    private static boolean presetForms(PDDocument document, Element forms) throws Exception
    {
        PDAcroForm form = document.getDocumentCatalog().getAcroForm();
        boolean changed = false;
        for (Element group : Xml.children(forms, "pdfFormsGroup"))
        {
            for (Element preset : Xml.children(group, null))
            {
                String id = preset.getAttribute("id");
                PDField field = form == null ? null : form.getField(id.contains("#") ? id.substring(0, id.indexOf('#')) : id);
                if (field == null)
                {
                    continue;
                }
                String value = Xml.text(preset, "value");
                String checked = Xml.text(preset, "isChecked");
                try
                {
                    if (field instanceof PDCheckBox && checked != null)
                    {
                        PdfWork.setValue(field, checked);
                    }
                    else if (field instanceof PDRadioButton && "1".equals(checked))
                    {
                        PdfWork.setValue(field, id.substring(id.indexOf('#') + 1));
                    }
                    else if (field instanceof PDListBox)
                    {
                        List<String> selected = new ArrayList<String>();
                        for (Element item : Xml.children(Xml.child(preset, "items"), "item"))
                        {
                            if (item.getAttribute("isSelected").equals("1"))
                            {
                                selected.add(item.getAttribute("key"));
                            }
                        }
                        PdfWork.setValue(field, selected);
                    }
                    else if ((field instanceof PDTextField || field instanceof PDComboBox) && value != null)
                    {
                        PdfWork.setValue(field, value);
                    }
                }
                catch (java.io.IOException | IllegalArgumentException e)
                {
                    throw new Refusal("InvalidWorkstepConfiguration", "The form field " + id + " does not take its preset value");
                }
                if (Xml.text(preset, "isReadonly") != null)
                {
                    field.setReadOnly(Xml.text(preset, "isReadonly").equals("1"));
                }
                changed = true;
            }
        }
        return changed;
    }

    /** The WorkStepInformation element as the client's WorkStepInformation parser reads it. */
    Element information(Workstep workstep) throws Exception
    {
        State state = workstep.state;
        boolean open = !state.finished && !state.rejected;
        Element info = Xml.root("WorkStepInformation");
        Xml.add(info, "WorkstepLabel", workstep.label);
        Xml.add(info, "documentName", workstep.documentName);
        if (workstep.expiration != null)
        {
            Xml.add(info, "expirationDateTimeInUtc", workstep.expiration);
        }
        Element status = Xml.add(info, "workstepStatus");
        Xml.add(status, "workstepFinished", state.finished ? 1 : 0);
        Xml.add(status, "workstepRejected", state.rejected ? 1 : 0);
        modifications(status, workstep);

        Element pageSizes = Xml.add(info, "pageSizes");
        List<float[]> sizes = PdfWork.pageSizes(state.pdf);
        for (int i = 0; i < sizes.size(); i++)
        {
            Element size = Xml.add(pageSizes, "pageSize");
            size.setAttribute("page", String.valueOf(i + 1));
            size.setAttribute("width", String.valueOf(sizes.get(i)[0]));
            size.setAttribute("height", String.valueOf(sizes.get(i)[1]));
        }

        Element policy = Xml.add(info, "Policy");
        Element general = Xml.add(policy, "GeneralPolicies");
        for (String name : GENERAL_POLICIES)
        {
            Xml.add(general, name, policy(workstep, name) ? "1" : "0");
        }
        Element tasks = tasks(workstep);
        boolean requiredOpen = false;
        for (Element task : Xml.children(tasks, "Task"))
        {
            requiredOpen |= task.getAttribute("required").equals("1") && task.getAttribute("completed").equals("0");
        }
        Element actions = Xml.add(policy, "CurrentPossibleActions");
        Xml.add(actions, "RejectWorkstep", open && policy(workstep, "AllowRejectWorkstep") ? "1" : "0");
        Xml.add(actions, "FinishDocument", open && !requiredOpen && policy(workstep, "AllowFinishWorkstep") ? "1" : "0");
        Xml.add(actions, "UndoLastAction", open && !workstep.history.isEmpty() && policy(workstep, "AllowUndoLastAction") ? "1" : "0");
        for (String name : new String[] {"AddTextAnnotations", "AddAndSignField", "AddAttachment", "AppendDocument"})
        {
            Xml.add(actions, name, open ? "1" : "0");
        }
        Xml.copy(policy, tasks);

        Element template = Xml.add(info, "signatureTemplate");
        Xml.add(template, "version", "1.0");
        Xml.add(template, "positionUnits", "points");
        Xml.add(template, "positionReferenceCorner", "Lower_Left");
        for (SigField sig : state.sigs)
        {
            Element element = Xml.add(template, "sig");
            element.setAttribute("id", sig.id);
            Xml.add(element, "positionX", sig.x);
            Xml.add(element, "positionY", sig.y);
            Xml.add(element, "height", sig.height);
            Xml.add(element, "width", sig.width);
            Xml.add(element, "positionPage", sig.page);
            param(element, "enabled", open && !sig.completed ? "1" : "0");
            param(element, "completed", sig.completed ? "1" : "0");
            for (Map.Entry<String, String> entry : sig.params.entrySet())
            {
                param(element, entry.getKey(), entry.getValue());
            }
        }

        Element forms = Xml.add(info, "pdfForms");
        forms.setAttribute("isEditingAllowed", open ? "1" : "0");
        for (Map.Entry<Integer, List<PdfWork.Field>> group : formGroups(state.pdf).entrySet())
        {
            Element element = Xml.add(forms, "pdfFormsGroup");
            element.setAttribute("id", "formsGroup_page_" + group.getKey());
            int order = 0;
            for (PdfWork.Field field : group.getValue())
            {
                formField(element, field, order++);
            }
        }
        if (workstep.readingTaskInfo != null)
        {
            Xml.copy(info, workstep.readingTaskInfo);
        }
        if (workstep.finishAction != null)
        {
            Xml.copy(info, workstep.finishAction);
        }
        for (String[] attachment : state.attachments)
        {
            Element element = Xml.add(info, "attachment");
            Xml.add(element, "filename", attachment[0]);
            Xml.add(element, "docID", attachment[1]);
            Xml.add(element, "id", attachment[2]);
        }
        return info;
    }

    /** The tasks with their state: the configured ones, or one per signature field, form group and reading task. */
    private Element tasks(Workstep workstep) throws Exception
    {
        State state = workstep.state;
        boolean open = !state.finished && !state.rejected;
        Element tasks = Xml.root("WorkstepTasks");
        List<String[]> list = new ArrayList<String[]>();
        Map<String, Integer> formsPercentages = new HashMap<String, Integer>();
        if (workstep.tasks != null)
        {
            if (workstep.tasks.hasAttribute("SequenceMode"))
            {
                tasks.setAttribute("SequenceMode", workstep.tasks.getAttribute("SequenceMode"));
            }
            for (Element task : Xml.children(workstep.tasks, "Task"))
            {
                list.add(new String[] {task.getAttribute("id"), task.getAttribute("type"), task.getAttribute("displayName"),
                    task.getAttribute("required")});
            }
        }
        else
        {
            for (SigField sig : state.sigs)
            {
                if (!sig.id.startsWith("adhoc_"))
                {
                    list.add(new String[] {sig.id, "SignField", "Sign signature field", "1"});
                }
            }
            for (Map.Entry<Integer, List<PdfWork.Field>> group : formGroups(state.pdf).entrySet())
            {
                boolean required = false;
                for (PdfWork.Field field : group.getValue())
                {
                    required |= field.field.isRequired();
                }
                list.add(new String[] {"formsGroup_page_" + group.getKey(), "FillFormsGroup", "Fill in form fields of page " + group.getKey(),
                    required ? "1" : "0"});
                formsPercentages.put("formsGroup_page_" + group.getKey(), finishPercentage(group.getValue()));
            }
            for (String id : readingTaskIds(workstep))
            {
                list.add(new String[] {id, "ConfirmReading", "ConfirmReading task", "1"});
            }
        }
        for (String[] task : list)
        {
            boolean completed = state.done.contains(task[0]);
            if (task[1].equals("SignField"))
            {
                completed = sig(workstep, task[0]) != null && sig(workstep, task[0]).completed;
            }
            for (String[] attachment : state.attachments)
            {
                completed |= task[1].equals("AddAttachment") && task[0].equals(attachment[2]);
            }
            Integer percentage = formsPercentages.get(task[0]);
            if (percentage != null)
            {
                completed &= percentage == 100;
            }
            Element element = Xml.add(tasks, "Task");
            element.setAttribute("id", task[0]);
            element.setAttribute("type", task[1]);
            element.setAttribute("displayName", task[2]);
            element.setAttribute("required", "1".equals(task[3]) ? "1" : "0");
            element.setAttribute("completed", completed ? "1" : "0");
            element.setAttribute("enabled", open && !completed ? "1" : "0");
            element.setAttribute("finishPercentage", completed ? "100" : percentage != null ? percentage.toString() : "0");
        }
        return tasks;
    }

    /**
     * A forms group's percentage as the app's PdfFormsGroup counts it: check boxes aside, 100 once
     * its required fields hold values, else the share of its fields that do; null without such a
     * field. A sent group is done at 100, or without such a field.
     */
    private static Integer finishPercentage(List<PdfWork.Field> fields)
    {
        int count = 0;
        int filled = 0;
        int required = 0;
        int requiredFilled = 0;
        for (PdfWork.Field field : fields)
        {
            if (field.kind.equals("checkBox"))
            {
                continue;
            }
            String value = field.field instanceof PDChoice ? String.join("", ((PDChoice) field.field).getValue()) : field.field.getValueAsString();
            boolean done = !value.isEmpty() && !(field.field instanceof PDRadioButton && value.equals("Off"));
            count++;
            filled += done ? 1 : 0;
            required += field.field.isRequired() ? 1 : 0;
            requiredFilled += done && field.field.isRequired() ? 1 : 0;
        }
        if (count == 0)
        {
            return null;
        }
        return filled == 0 ? 0 : required == requiredFilled ? 100 : 100 / count * filled;
    }

    private static Set<String> readingTaskIds(Workstep workstep)
    {
        Set<String> ids = new LinkedHashSet<String>();
        for (Element task : Xml.children(workstep.readingTaskInfo, "ReadingTask"))
        {
            ids.add(task.getAttribute("id"));
        }
        for (Element task : Xml.children(workstep.tasks, "Task"))
        {
            if (task.getAttribute("type").equals("ConfirmReading"))
            {
                ids.add(task.getAttribute("id"));
            }
        }
        return ids;
    }

    /** The form fields by the page of their first widget. */
    private static TreeMap<Integer, List<PdfWork.Field>> formGroups(byte[] pdf) throws Exception
    {
        TreeMap<Integer, List<PdfWork.Field>> groups = new TreeMap<Integer, List<PdfWork.Field>>();
        try (PDDocument document = PdfWork.load(pdf))
        {
            for (PdfWork.Field field : PdfWork.fields(document))
            {
                if (!field.kind.equals("signature"))
                {
                    groups.computeIfAbsent(field.page, page -> new ArrayList<PdfWork.Field>()).add(field);
                }
            }
        }
        return groups;
    }

    private static void formField(Element group, PdfWork.Field field, int order)
    {
        PDField pdfField = field.field;
        Element element = Xml.add(group, field.kind);
        element.setAttribute("id", field.onValue == null ? field.name : field.name + "#" + field.onValue);
        Xml.add(element, "positionPage", field.page);
        Xml.add(element, "positionX", field.rect.getLowerLeftX());
        Xml.add(element, "positionY", field.rect.getLowerLeftY());
        Xml.add(element, "height", field.rect.getHeight());
        Xml.add(element, "width", field.rect.getWidth());
        Xml.add(element, "isReadonly", pdfField.isReadOnly() ? "1" : "0");
        Xml.add(element, "isRequired", pdfField.isRequired() ? "1" : "0");
        Xml.add(element, "customOrder", order);
        if (pdfField instanceof PDTextField)
        {
            PDTextField text = (PDTextField) pdfField;
            Xml.add(element, "isMultiLine", text.isMultiline() ? "1" : "0");
            Xml.add(element, "isPassword", text.isPassword() ? "1" : "0");
            Xml.add(element, "isFileSelect", text.isFileSelect() ? "1" : "0");
            Xml.add(element, "value", text.getValue());
            if (text.getMaxLen() >= 0)
            {
                Xml.add(element, "maxLength", text.getMaxLen());
            }
        }
        else if (pdfField instanceof PDCheckBox)
        {
            Xml.add(element, "isChecked", ((PDCheckBox) pdfField).isChecked() ? "1" : "0");
        }
        else if (pdfField instanceof PDRadioButton)
        {
            PDRadioButton radio = (PDRadioButton) pdfField;
            Xml.add(element, "isChecked", field.onValue != null && field.onValue.equals(radio.getValue()) ? "1" : "0");
            Xml.add(element, "value", field.onValue);
            Xml.add(element, "isSelectUnison", radio.isRadiosInUnison() ? "1" : "0");
            // field flag bit 15: NoToggleToOff
            Xml.add(element, "isToggleToOff", (radio.getFieldFlags() & (1 << 14)) == 0 ? "1" : "0");
            Xml.add(element, "groupName", field.name);
        }
        else
        {
            PDChoice choice = (PDChoice) pdfField;
            List<String> keys = choice.getOptionsExportValues();
            List<String> shown = choice.getOptionsDisplayValues();
            List<String> selected = choice.getValue();
            if (choice instanceof PDComboBox)
            {
                Xml.add(element, "isEditable", ((PDComboBox) choice).isEdit() ? "1" : "0");
                String value = selected.isEmpty() ? "" : selected.get(0);
                int index = keys.indexOf(value);
                Xml.add(element, "value", index >= 0 && index < shown.size() ? shown.get(index) : value);
            }
            else
            {
                Xml.add(element, "isMultiSelect", choice.isMultiSelect() ? "1" : "0");
            }
            Element items = Xml.add(element, "items");
            for (int i = 0; i < keys.size(); i++)
            {
                Element item = Xml.add(items, "item");
                item.setAttribute("key", keys.get(i));
                item.setAttribute("value", i < shown.size() ? shown.get(i) : keys.get(i));
                item.setAttribute("isSelected", selected.contains(keys.get(i)) ? "1" : "0");
            }
        }
    }

    /** The page and the position in points of a sig or sigFieldPosition element; throws where one is missing or no number. */
    private static void readPosition(SigField sig, Element element)
    {
        sig.page = Integer.parseInt(Xml.text(element, "positionPage"));
        sig.x = Float.parseFloat(Xml.text(element, "positionX"));
        sig.y = Float.parseFloat(Xml.text(element, "positionY"));
        sig.width = Float.parseFloat(Xml.text(element, "width"));
        sig.height = Float.parseFloat(Xml.text(element, "height"));
    }

    private void sign(Workstep workstep, Element signature, String[] modification) throws Exception
    {
        if (signature == null || Xml.descendant(signature, "EncryptedSignatureDataContainer") == null)
        {
            throw new Refusal("SignatureDataMissing", "The signature carries no signature data");
        }
        String fieldId = Xml.text(signature, "sigFieldId");
        Element position = Xml.child(signature, "sigFieldPosition");
        SigField sig;
        if (fieldId != null)
        {
            sig = sig(workstep, fieldId);
            if (sig == null)
            {
                throw new Refusal("SignatureFieldNotFound", "No signature field " + fieldId);
            }
            if (sig.completed)
            {
                throw new Refusal("SignatureFieldAlreadySigned", "The signature field " + fieldId + " is signed already");
            }
        }
        else if (position != null)
        {
            // a signature the user placed: it becomes a field of its own
            sig = new SigField();
            sig.id = "adhoc_" + (workstep.state.sigs.size() + 1);
            try
            {
                readPosition(sig, position);
            }
            catch (NumberFormatException | NullPointerException e)
            {
                throw new Refusal("InvalidSignaturePosition", "The signature position is incomplete");
            }
            workstep.state.sigs.add(sig);
        }
        else
        {
            throw new Refusal("SignatureFieldNotFound", "The signature names no field and no position");
        }
        String image = Xml.text(signature, "signatureImage");
        try (PDDocument document = PdfWork.load(workstep.state.pdf))
        {
            if (sig.page < 1 || sig.page > document.getNumberOfPages())
            {
                throw new Refusal("InvalidSignaturePosition", "No page " + sig.page);
            }
            if (image != null && !image.isEmpty())
            {
                PdfWork.stampImage(document, sig.page, sig.x, sig.y, sig.width, sig.height, Base64.getMimeDecoder().decode(image));
            }
            workstep.state.pdf = PdfWork.save(document);
        }
        catch (java.io.IOException e)
        {
            throw new Refusal("InvalidSignatureImage", e.getMessage());
        }
        sig.completed = true;
        modification[4] = sig.id;
    }

    private void fillForms(Workstep workstep, Element configuration, String[] modification) throws Exception
    {
        Element group = Xml.descendant(configuration, "pdfFormsGroup");
        if (group == null)
        {
            throw new Refusal("InvalidFormsConfiguration", "No pdfFormsGroup given");
        }
        boolean ignoreErrors = "1".equals(configuration.getAttribute("ignoreException"));
        try (PDDocument document = PdfWork.load(workstep.state.pdf))
        {
            PDAcroForm form = document.getDocumentCatalog().getAcroForm();
            for (Element value : Xml.children(group, null))
            {
                try
                {
                    String name = value.getAttribute("id");
                    PDField field = form == null ? null : form.getField(name);
                    if (field == null || field.isReadOnly())
                    {
                        throw new Refusal("FormFieldNotFillable", "No fillable form field " + name);
                    }
                    switch (Xml.localName(value))
                    {
                        case "textBox":
                        case "comboBox":
                            PdfWork.setValue(field, Xml.text(value, "value"));
                            break;
                        case "checkBox":
                            PdfWork.setValue(field, Xml.text(value, "isChecked"));
                            break;
                        case "listBox":
                            List<String> selected = new ArrayList<String>();
                            for (Element item : Xml.children(Xml.child(value, "selectedItems"), "selectedItemId"))
                            {
                                selected.add(item.getTextContent().trim());
                            }
                            PdfWork.setValue(field, selected);
                            break;
                        case "radioButtonGroup":
                            String item = String.valueOf(Xml.text(value, "selectedItemId"));
                            PdfWork.setValue(field, item.substring(item.indexOf('#') + 1));
                            break;
                        default:
                            throw new Refusal("InvalidFormsConfiguration", "Unknown form field type " + Xml.localName(value));
                    }
                }
                catch (Refusal | java.io.IOException | IllegalArgumentException | ClassCastException e)
                {
                    if (!ignoreErrors)
                    {
                        throw e instanceof Refusal ? (Refusal) e : new Refusal("InvalidFormFieldValue", e.getMessage());
                    }
                }
            }
            workstep.state.pdf = PdfWork.save(document);
        }
        workstep.state.done.add(group.getAttribute("id"));
        modification[4] = group.getAttribute("id");
    }

    private void annotate(Workstep workstep, Element annotations) throws Exception
    {
        try (PDDocument document = PdfWork.load(workstep.state.pdf))
        {
            for (Element annotation : Xml.children(annotations, "typewriterAnnotation"))
            {
                Element font = Xml.child(annotation, "fontSettings");
                Element color = Xml.child(font, "textColor");
                try
                {
                    int page = Integer.parseInt(Xml.text(annotation, "pageNumber"));
                    if (page < 1 || page > document.getNumberOfPages())
                    {
                        throw new Refusal("InvalidAnnotation", "No page " + page);
                    }
                    PdfWork.stampText(document, page, Float.parseFloat(Xml.text(annotation, "positionX")),
                        Float.parseFloat(Xml.text(annotation, "positionY")), Float.parseFloat(Xml.text(annotation, "height")),
                        String.valueOf(Xml.text(annotation, "text")), Xml.text(font, "fontName"), "1".equals(Xml.text(font, "fontStyleBold")),
                        "1".equals(Xml.text(font, "fontStyleItalic")), Float.parseFloat(Xml.text(font, "fontSize")),
                        new Color(Integer.parseInt(Xml.text(color, "R")), Integer.parseInt(Xml.text(color, "G")), Integer.parseInt(Xml.text(color, "B"))));
                }
                catch (NumberFormatException | NullPointerException e)
                {
                    throw new Refusal("InvalidAnnotation", "A text annotation lacks its page, position, size or colour");
                }
            }
            workstep.state.pdf = PdfWork.save(document);
        }
    }

    private void addFile(Workstep workstep, StandInServer.Request request, String[] modification) throws Exception
    {
        String content = request.param("attachmentContent");
        byte[] bytes = content == null ? new byte[0] : Base64.getMimeDecoder().decode(content);
        String name = request.param("attachmentName");
        String id = request.param("attachmentId");
        if (bytes.length == 0 || name == null || name.isEmpty())
        {
            throw new Refusal("InvalidAttachment", "The file or its name is missing");
        }
        modification[4] = id;
        if (request.method.startsWith("Append"))
        {
            int start = PdfWork.pageSizes(workstep.state.pdf).size() + 1;
            try
            {
                workstep.state.pdf = PdfWork.append(workstep.state.pdf, bytes);
            }
            catch (java.io.IOException e)
            {
                throw new Refusal("InvalidDocument", "The document to append is no PDF: " + e.getMessage());
            }
            workstep.state.done.add(id);
            modification[5] = String.valueOf(start);
            return;
        }
        try (PDDocument document = PdfWork.load(workstep.state.pdf))
        {
            PdfWork.attach(document, name, bytes);
            workstep.state.pdf = PdfWork.save(document);
        }
        StoredFile file = new StoredFile();
        file.name = name;
        file.bytes = bytes;
        file.size = bytes.length;
        workstep.state.attachments.add(new String[] {name, store(file), id});
    }

    private void pageImages(Element okInfo, Workstep workstep, Element configuration) throws Exception
    {
        Element dpi = Xml.descendant(configuration, "Dpi");
        Element background = Xml.descendant(configuration, "BackgroundColor");
        Element images = Xml.add(okInfo, "DocumentImages");
        List<float[]> sizes = PdfWork.pageSizes(workstep.state.pdf);
        for (int i = 0; i < sizes.size(); i++)
        {
            PageImage image = new PageImage();
            image.workstep = workstep;
            image.page = i + 1;
            try
            {
                image.dpi = dpi == null ? 96 : Float.parseFloat(dpi.getTextContent().trim());
                image.background = background == null ? Color.WHITE : Color.decode(background.getTextContent().trim());
            }
            catch (NumberFormatException e)
            {
                throw new Refusal("InvalidImageConfiguration", "Unreadable Dpi or BackgroundColor: " + e.getMessage());
            }
            if (image.dpi <= 0 || image.dpi > 600)
            {
                throw new Refusal("InvalidImageConfiguration", "Dpi must be above 0 and at most 600");
            }
            String id = UUID.randomUUID().toString();
            files.put(id, image);
            Element page = Xml.add(images, "PageImage");
            Xml.add(page, "PageNumber", image.page);
            Xml.add(page, "DocumentId", id);
            Xml.add(page, "Dpi", image.dpi);
            Xml.add(page, "Width", Math.round(sizes.get(i)[0] * image.dpi / 72));
            Xml.add(page, "Height", Math.round(sizes.get(i)[1] * image.dpi / 72));
        }
    }

    private static byte[] render(PageImage image) throws Exception
    {
        if (image.page > PdfWork.pageSizes(image.workstep.state.pdf).size())
        {
            throw new Refusal("FileNotFound", "The page is no longer in the document");
        }
        return PdfWork.renderPng(image.workstep.state.pdf, image.page - 1, image.dpi, image.background);
    }

    private static void modifications(Element parent, Workstep workstep)
    {
        Element modifications = Xml.add(parent, "WorkstepModifications");
        String[] names = {"Type", "ClientId", "UserId", "TransactionId", "ReferenceId", "AppendingStartPage"};
        for (String[] modification : workstep.state.modifications)
        {
            Element element = Xml.add(modifications, "Modification");
            for (int i = 0; i < names.length; i++)
            {
                if (modification[i] != null)
                {
                    element.setAttribute(names[i], modification[i]);
                }
            }
        }
    }

    private static Element fileContainer(Element okInfo, String name, String id, String fileName, byte[] content)
    {
        Element container = Xml.add(okInfo, name);
        Xml.add(container, "DocumentId", id);
        Xml.add(container, "SourceFileName", fileName);
        Xml.add(container, "SourceFileContent", Base64.getEncoder().encodeToString(content));
        return container;
    }

    private static void fileInformation(Element okInfo, String id, String name, long size)
    {
        Element information = Xml.add(okInfo, "FileInformation");
        Xml.add(information, "DocumentId", id);
        Xml.add(information, "SourceFileName", name);
        Xml.add(information, "FileSize", size);
    }

    /** UserId, ClientId, TransactionId, ... , ReturnWorkstepInfo (index 5) of the transactionInformation XML; "" where absent. */
    private static String[] transaction(String xml)
    {
        String[] names = {"UserId", "ClientId", "TransactionId", "ProductName", "IpAddress", "ReturnWorkstepInfo"};
        String[] values = new String[names.length];
        Arrays.fill(values, "");
        try
        {
            Element root = xml == null || xml.isEmpty() ? null : Xml.parse(xml);
            for (int i = 0; i < names.length; i++)
            {
                String value = Xml.text(root, names[i]);
                values[i] = value == null ? "" : value;
            }
        }
        catch (Exception e)
        {
            // an unreadable transaction information is treated as none
        }
        return values;
    }

    private static MessageDigest digest(String algorithm) throws Refusal
    {
        // the identifiers are written Md5, Sha1, Sha256, ...
        String name = algorithm.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1");
        try
        {
            return MessageDigest.getInstance(name);
        }
        catch (Exception e)
        {
            throw new Refusal("UnknownHashAlgorithm", "No hash algorithm " + algorithm);
        }
    }

    private Workstep workstep(StandInServer.Request request) throws Refusal
    {
        return known(worksteps.get(request.param("workstepId")), request.param("workstepId"));
    }

    private static Workstep known(Workstep workstep, String id) throws Refusal
    {
        if (workstep == null)
        {
            throw new Refusal("WorkstepNotFound", "No workstep with id " + id);
        }
        if (workstep.expiration != null && Instant.parse(workstep.expiration).isBefore(Instant.now()))
        {
            throw new Refusal("WorkstepExpired", "The workstep expired at " + workstep.expiration);
        }
        return workstep;
    }

    private static Workstep open(Workstep workstep) throws Refusal
    {
        if (workstep.state.finished || workstep.state.rejected)
        {
            throw new Refusal("WorkstepClosed", "The workstep is " + (workstep.state.finished ? "finished" : "rejected"));
        }
        return workstep;
    }

    private static boolean policy(Workstep workstep, String name)
    {
        String value = Xml.text(workstep.generalPolicies, name);
        return value == null || value.equals("1");
    }

    private static void allowed(Workstep workstep, String name) throws Refusal
    {
        if (!policy(workstep, name))
        {
            throw new Refusal("NotAllowed", "The workstep's policy does not allow this (" + name + ")");
        }
    }

    private static SigField sig(Workstep workstep, String id)
    {
        for (SigField sig : workstep.state.sigs)
        {
            if (sig.id.equals(id))
            {
                return sig;
            }
        }
        return null;
    }

    private static void param(Element sig, String name, String value)
    {
        Xml.add(sig, "param", value).setAttribute("name", name);
    }

    private StoredFile storedFile(String id, boolean complete) throws Refusal
    {
        Object stored = files.get(id);
        if (stored instanceof StoredFile && ((StoredFile) stored).expires < System.currentTimeMillis())
        {
            files.remove(id);
            stored = null;
        }
        if (!(stored instanceof StoredFile))
        {
            throw new Refusal("FileNotFound", "No document with id " + id);
        }
        StoredFile file = (StoredFile) stored;
        if (complete && file.bytes.length != file.size)
        {
            throw new Refusal("UploadIncomplete", "Only " + file.bytes.length + " of " + file.size + " bytes are uploaded");
        }
        return file;
    }

    private String store(StoredFile file)
    {
        String id = UUID.randomUUID().toString();
        files.put(id, file);
        return id;
    }

    /** An upload lives timeToLive minutes; none or 0 means it does not expire. */
    private static void expire(StoredFile file, String timeToLive)
    {
        try
        {
            int minutes = Integer.parseInt(timeToLive);
            file.expires = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : Long.MAX_VALUE;
        }
        catch (NumberFormatException | NullPointerException e)
        {
            file.expires = Long.MAX_VALUE;
        }
    }

    private static String baseName(String fileName)
    {
        return fileName.replaceFirst("(?i)\\.pdf$", "");
    }
}
